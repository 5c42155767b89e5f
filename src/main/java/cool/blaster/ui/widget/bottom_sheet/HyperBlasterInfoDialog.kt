/*
 * Shows a fixed information bottom sheet that its got-it button closes. checkHardwareAcceleration
 * runs on the dialog before the layout is inflated. The inflated root gets a
 * BoundsBottomSheetBgDrawable background before it becomes the content view.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

class HyperBlasterInfoDialog(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    init {
        checkHardwareAcceleration(this)
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_hyper_blaster_active, null, false)
        root.background = BoundsBottomSheetBgDrawable()
        root.findViewById<AppCompatButton>(cool.blaster.app.R.id.gotItBtn).setOnClickListenerWithLock {
            dismiss()
        }
        setContentView(root)
    }
}
