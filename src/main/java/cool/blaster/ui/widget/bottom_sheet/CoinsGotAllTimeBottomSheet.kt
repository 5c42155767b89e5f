/*
 * Shows a bottom sheet whose title displays a coin total, with one button that closes it. The view
 * is inflated and wired once in init. Callers must use show(coins) so the title is filled before
 * the dialog appears. The inherited show() leaves whatever text was set last.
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

class CoinsGotAllTimeBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    private var title: TextView? = null
    
    init {
        checkHardwareAcceleration(this)
        
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_coins_got_all, null, false)
        val gotItBtn = view.findViewById<View>(R.id.gotItBtn)!!
        
        gotItBtn.setOnClickListenerWithLock {
            dismiss()
        }
        
        this.title = view.findViewById(R.id.title)
    
        setContentView(view)
    }
    
    fun show(coins: Int) {
        // The Int is widened because getFormattedCoins takes a Float. title is null only if the
        // layout lacks that id, and then the text is skipped.
        title?.text = CurrencyFormat.getFormattedCoins(coins.toFloat())
        super.show()
    }
}
