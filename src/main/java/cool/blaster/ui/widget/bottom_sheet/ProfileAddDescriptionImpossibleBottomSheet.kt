/*
 * Shows a bottom sheet with two buttons: cancel only dismisses it, while add-card dismisses it
 * and, if activity(context) yields an activity, adds a CreateCardFragment opened on the
 * multi-video tab. Both clicks go through setOnClickListenerWithLock, and
 * checkHardwareAcceleration is applied in the constructor and again after the base onCreate.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.bottomsheet.BottomSheetDialog

import cool.blaster.R
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.activity
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

@SuppressLint("RestrictedApi")
class ProfileAddDescriptionImpossibleBottomSheet(context: Context) :
	BottomSheetDialog(context, R.style.BottomSheet) {

	init {
		checkHardwareAcceleration(this)
		val sheet =
			LayoutInflater.from(context).inflate(R.layout.dialog_profile_add_description_impossible,
				null,
				false)

		sheet.background = BoundsBottomSheetBgDrawable()

		sheet.findViewById<AppCompatButton>(cool.blaster.app.R.id.addCardBtn).setOnClickListenerWithLock {
			dismiss()
			// The ?. call skips navigation when no activity is found for the context; the sheet is
			// dismissed either way.
			activity(context)?.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_MULTI_VIDEO))
		}
		sheet.findViewById<AppCompatButton>(cool.blaster.app.R.id.cancelBtn).setOnClickListenerWithLock { dismiss() }

		setContentView(sheet)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		checkHardwareAcceleration(this)
	}
}
