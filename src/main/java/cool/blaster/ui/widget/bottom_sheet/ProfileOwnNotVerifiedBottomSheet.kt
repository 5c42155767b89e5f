/*
 * Shows a bottom sheet for the user's own unverified profile, which offers an interview or a
 * cancel. The interview button closes the sheet and adds a CreateCardFragment opened on its
 * interview tab to the host activity. Cancel only dismisses. As in the other sheets, the layout
 * gets a BoundsBottomSheetBgDrawable background, and checkHardwareAcceleration runs both at
 * construction and in onCreate.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.R
import cool.blaster.app.R as AppR
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.activity
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProfileOwnNotVerifiedBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    init {
        checkHardwareAcceleration(this)
        @Suppress("InflateParams")
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_profile_own_not_verified, null, false)
        layout.background = BoundsBottomSheetBgDrawable()

        layout.findViewById<AppCompatButton>(AppR.id.interviewBtn).setOnClickListenerWithLock {
            dismiss()
            // The sheet is already dismissed here, so if the context resolves to no activity, the
            // safe call skips navigation and the user is left with no sheet and no new screen.
            context.activity()?.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_INTERVIEW))
        }

        layout.findViewById<AppCompatButton>(AppR.id.cancelBtn).setOnClickListenerWithLock { dismiss() }
        setContentView(layout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }
}
