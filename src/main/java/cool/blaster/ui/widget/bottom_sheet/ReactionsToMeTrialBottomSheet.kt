/*
 * Shows a one-time bottom sheet about a reactions trial, whose title states the premium duration
 * in days. Callers check isCanShow before show: it needs the stored flag to still be true (true
 * when no value has been saved) and a positive premiumDurationDay. Show clears that flag, so later
 * isCanShow calls return false.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.declOfNum
import cool.blaster.util.getBoolPref
import cool.blaster.util.getString
import cool.blaster.util.putBoolPref
import cool.blaster.util.setOnClickListenerWithLock

class ReactionsToMeTrialBottomSheet(
    context: Context
) : BottomSheetDialog(context, R.style.BottomSheet) {

    init {
        checkHardwareAcceleration(this)

        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_reactions_to_me_trial, null, false)

        with(view) {

            background = BoundsBottomSheetBgDrawable()

            // The day count and three day-word resources go to declOfNum, and its result is
            // formatted into the title string.
            findViewById<TextView>(R.id.title)
                .text = getString(
                    R.string.reactions_to_me_trial_title,
                    declOfNum(
                        AccountManager.user.premiumDurationDay,
                        R.string.day_1,
                        R.string.day_2,
                        R.string.day_5
                    )
                )

            findViewById<View>(R.id.gotItBtn)
                .setOnClickListenerWithLock {
                    dismiss()
                }
        }

        setContentView(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }

    override fun show() {
        super.show()
        // The trial sheet is shown only once
        putBoolPref(SHOW_KEY, false)
    }

    fun isCanShow() =
        getBoolPref(SHOW_KEY, true) &&
            AccountManager.user.premiumDurationDay > 0

    companion object {

        private const val SHOW_KEY =
            "reactions.to.me.trial.can.show.key"
    }
}
