/*
 * Shows a bottom sheet with two buttons: got-it only dismisses, while contact dismisses and then
 * calls contactMeDialog on the activity's lastFragment. The sheet uses the bounds background
 * drawable, and checkHardwareAcceleration runs both in the constructor and after the base
 * onCreate.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.bottomsheet.BottomSheetDialog

import cool.blaster.R
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.activity
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.contactMeDialog
import cool.blaster.util.setOnClickListenerWithLock

@SuppressLint("RestrictedApi")
class ProfileHowEditBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {

	init {
		checkHardwareAcceleration(this)
		val sheet =  LayoutInflater.from(context).inflate(R.layout.dialog_profile_how_edit, null, false)

		sheet.background = BoundsBottomSheetBgDrawable()

		sheet.findViewById<AppCompatButton>(cool.blaster.app.R.id.contactBtn).setOnClickListenerWithLock {
			dismiss()
			// Nothing happens beyond the dismiss when no activity is found or it has no
			// lastFragment.
			activity(context)?.lastFragment?.contactMeDialog()
		}


		sheet.findViewById<AppCompatButton>(cool.blaster.app.R.id.gotItBtn).setOnClickListenerWithLock {
			dismiss()
		}

		setContentView(sheet)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		checkHardwareAcceleration(this)
	}
}
