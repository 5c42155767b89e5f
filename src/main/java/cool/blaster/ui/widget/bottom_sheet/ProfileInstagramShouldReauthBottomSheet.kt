/*
 * Shows a bottom sheet asking the user to reconnect Instagram, with the layout inflated without a
 * parent and given a BoundsBottomSheetBgDrawable background before it becomes the content view.
 * The reconnect button closes the sheet and asks the context to open the screen for the
 * "instagram_auth" action. checkHardwareAcceleration runs once during construction and again after
 * super.onCreate.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.R
import cool.blaster.app.R as AppR
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.setOnClickListenerWithLock
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProfileInstagramShouldReauthBottomSheet(context: Context) :
    BottomSheetDialog(context, R.style.BottomSheet) {

    init {
        checkHardwareAcceleration(this)
        @Suppress("InflateParams")
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.dialog_profile_instagram_should_reauth, null, false)
        layout.background = BoundsBottomSheetBgDrawable()

        layout.findViewById<AppCompatButton>(AppR.id.reconnectBtn).setOnClickListenerWithLock {
            // The sheet is dismissed before navigating, so it does not stay open above the auth
            // screen.
            dismiss()
            context.openFragmentByAction("instagram_auth")
        }

        setContentView(layout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }
}
