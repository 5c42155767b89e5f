/*
 * Builds a bottom-sheet dialog that shows the own-profile verified layout on a bounded sheet
 * background, with a single button that dismisses it. Everything is set up in the constructor, and
 * checkHardwareAcceleration runs there and again once the dialog is created.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

class ProfileOwnVerifiedBottomSheet(
    context: Context
) : BottomSheetDialog(context, R.style.BottomSheet) {

    init {
        checkHardwareAcceleration(this)

        // Inflated without a parent view; setContentView below attaches it to the dialog.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_profile_own_verified, null, false)

        with(view) {

            background = BoundsBottomSheetBgDrawable()

            val btn = findViewById<AppCompatButton>(cool.blaster.app.R.id.gotItBtn)

            btn.setOnClickListenerWithLock { dismiss() }
        }

        setContentView(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }
}
