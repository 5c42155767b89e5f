/*
 * Shows a bottom sheet that compares a star balance with withdrawal rules and opens either a
 * withdraw page or the withdraw history in a web view. show stores the star count and then calls
 * bind, which sets the text and picks which views are visible; both must run before the buttons
 * are used, because withdrawLink reads the rules with !!. Each button fetches a link from the API
 * on the IO dispatcher as a Flow. Request errors show a toast, and openLink dismisses the sheet
 * and adds a WebViewFragment on the main thread.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import cool.blaster.R
import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.WithdrawRules
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.store.WebViewFragment
import cool.blaster.util.Text
import cool.blaster.util.addFragment
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.getColor
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.DecimalFormatSymbols
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class StarsWithdrawBottomSheet(context: Context): BottomSheetDialog(context, R.style.BottomSheet) {
    private val layout = LayoutInflater.from(context).inflate(R.layout.dialog_stars_withdraw,null,false)
    private val description = layout.findViewById<TextView>(R.id.description)
    private val withdrawMinTitle = layout.findViewById<TextView>(R.id.withdrawMinTitle)
    private val withdrawMin = layout.findViewById<TextView>(R.id.withdrawMin)
    private val balance = layout.findViewById<TextView>(R.id.balance)
    private val ctaBtn = layout.findViewById<Button>(R.id.ctaBtn)
    private val withdrawHistoryBtn = layout.findViewById<Button>(R.id.withdrawHistoryBtn)

    private val blasterApi: BlasterApi = NetworkModule.blasterApi

    private var withdrawRules: WithdrawRules? = null
    /**
     * Only show sets this, and it does so before bind, because bind's layout choice and balance
     * text depend on it.
     */
    private var starsCount: Int = 0

    init {

        checkHardwareAcceleration(this)

        // At construction withdrawRules is still null, so this sets null text until bind
        // overwrites it.
        withdrawMin.text = withdrawRules?.minWithDrawAmount?.toString()

        withdrawHistoryBtn.setOnClickListenerWithLock {
            GlobalScope.launch {
                withdrawHistoryLink()
                    .catch { toast(R.string.toast_error_internal) }
                    .collect { openLink(it) }
            }
        }

        // With enough stars the button opens the withdraw page; otherwise it only dismisses, which
        // matches the "got it" label that bind sets in that case.
        ctaBtn.setOnClickListenerWithLock {
            // Without loaded rules the threshold is -1, so the withdraw request is still attempted
            if (starsCount >= (withdrawRules?.minWithDrawAmount ?: -1)) {
                GlobalScope.launch {
                    withdrawLink()
                        .catch { toast(R.string.toast_error_internal) }
                        .collect { openLink(it) }
                }
            } else {
                dismiss()
            }
        }

        setContentView(layout)
    }

    private fun withdrawHistoryLink(): Flow<String> = flow {
        val response = blasterApi.withdrawHistoryLink().link
        emit(response)
    }.flowOn(Dispatchers.IO)

    private fun withdrawLink(): Flow<String> = flow {
        val response = blasterApi.withdrawLink().link
        // Appends balance, currency and exchange rate to the API link as extra "&" query
        // parameters, so the server page receives the values shown in the sheet.
        val url = response
            .plus("&balance=$starsCount")
            .plus("&currency=${withdrawRules!!.currency}")
            .plus("&exchangeRate=${withdrawRules!!.rate}")
        emit(url)
    }.flowOn(Dispatchers.IO)


    private fun openLink(item: String) {
        // The Flow is collected on a GlobalScope coroutine, so dismissing and adding the fragment
        // are switched to Main because they touch the UI.
        GlobalScope.launch(Dispatchers.Main) {
            dismiss()
            addFragment(context, WebViewFragment.newInstance(item))
        }
    }

    fun bind(withdrawRules: WithdrawRules) {
        this.withdrawRules = withdrawRules
        withdrawMin.text = withdrawRules.minWithDrawAmount.toString()
        // The comparison is inclusive, so 1000 stars with a minimum of 1000 counts as eligible and
        // shows the withdraw layout.
        if (starsCount >= withdrawRules.minWithDrawAmount) {
            description.visibility = View.VISIBLE
            withdrawMinTitle.visibility = View.GONE
            withdrawMin.visibility = View.GONE
            ctaBtn.setText(R.string.stars_withdraw_long)
            withdrawHistoryBtn.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
            withdrawMinTitle.visibility = View.VISIBLE
            // Replaces the plain number set above with the star-formatted minimum shown in the
            // ineligible layout.
            withdrawMin.text = CurrencyFormat.getFormattedStars(withdrawRules.minWithDrawAmount.toFloat())
            withdrawMin.visibility = View.VISIBLE
            ctaBtn.setText(R.string.general_gotit)
            withdrawHistoryBtn.visibility = View.GONE
        }

        // An amount of 1 or more uses the default star formatting; smaller amounts get the "0.000"
        // pattern with a comma decimal separator, so they still show three digits.
        val withdrawAmount = starsCount/withdrawRules.rate
        val formattedAmount =
            if (withdrawAmount >= 1){
                CurrencyFormat.getFormattedStars(withdrawAmount)
            } else {
                CurrencyFormat.getFormattedStars(withdrawAmount,"0.000") {
                    it.decimalFormatSymbols = DecimalFormatSymbols().apply {
                        decimalSeparator = ','
                    }
                }
        }

        // Builds "<stars> = <amount>" with the "=" in the title_50 color, putting the formatted
        // amount where "%@" appears in currencyMask.
        balance.text = TextUtils.concat(
            CurrencyFormat.getFormattedStars(starsCount.toFloat()), " ",
            Text("=")
                .color(getColor(R.color.title_50)),
            " ",
            withdrawRules.currencyMask.replace("%@", formattedAmount)
        )
    }

    /**
     * Sets the star count before bind so that bind chooses its layout from the new value, and only
     * then displays the sheet.
     */
    fun show(starsCount: Int, withdrawRules: WithdrawRules) {
        this.starsCount = starsCount
        this.bind(withdrawRules)
        super.show()
    }
}
