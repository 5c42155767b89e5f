/*
 * Builds a bottom-sheet dialog for the profile verified layout, set up entirely in the
 * constructor: the view gets a bounded sheet background and its got-it button dismisses the
 * dialog. checkHardwareAcceleration is called both during construction and after super.onCreate.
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

class ProfileVerifiedBottomSheet(
    context: Context
) : BottomSheetDialog(context, R.style.BottomSheet) {

    init {
        checkHardwareAcceleration(this)

        // Inflated with no parent, so the root's layout params are not applied here;
        // setContentView attaches the view.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_profile_verified, null, false)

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
