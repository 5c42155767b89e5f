/*
 * Shows a bottom sheet with an all-time stars amount in its title and a button that dismisses it.
 * Callers use show(amount) so the formatted amount is written into the title before the dialog
 * appears; plain show() leaves the title as inflated.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

class StarsGotAllTimeBottomSheet(
    context: Context
) : BottomSheetDialog(context, R.style.BottomSheet) {

    private var title: TextView? = null

    init {
        checkHardwareAcceleration(this)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_stars_got_all, null, false)

        with(view) {

            findViewById<View>(R.id.gotItBtn)
                .setOnClickListenerWithLock {
                    dismiss()
                }

            title = findViewById(R.id.title)
        }

        setContentView(view)
    }

    fun show(
        amount: Int
    ) {
        // amount is widened to Float before CurrencyFormat formats it.
        title?.text = CurrencyFormat.getFormattedStars(amount.toFloat())
        super.show()
    }
}
