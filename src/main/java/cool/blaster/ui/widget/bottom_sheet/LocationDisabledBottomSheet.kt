/*
 * Shows a bottom sheet saying location is disabled, which its got-it button closes.
 * checkHardwareAcceleration runs twice: first in init before the view is built, and again in
 * onCreate after the base dialog's onCreate.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

class LocationDisabledBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    init {
        checkHardwareAcceleration(this)
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_location_disabled, null, false)
        root.background = BoundsBottomSheetBgDrawable()
        root.findViewById<View>(R.id.gotItBtn).setOnClickListenerWithLock { dismiss() }
        setContentView(root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }
}
