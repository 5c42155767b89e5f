/*
 * Renders currency purchase rows. Each holder inflates the purchase layout, sends row clicks to
 * the constructor callback, and fills in the amount icon, the plural amount text, the formatted
 * price and the loading state from its item.
 */
package cool.blaster.ui.store.purchase

import android.view.ViewGroup

import androidx.core.view.isVisible

import cool.blaster.R
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.AmountIconFetcher
import cool.blaster.util.inflate
import cool.blaster.util.setDrawableStart

import kotlinx.android.synthetic.main.item_purchase.*

class CurrencyPurchasesAdapter(
    private val onItemClicks: (CurrencyPurchaseListItem) -> Unit
) : BaseAdapter<CurrencyPurchaseListItem, CurrencyPurchasesAdapter.PurchaseViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PurchaseViewHolder(parent)

    inner class PurchaseViewHolder(parentView: ViewGroup) :
        BaseViewHolder<CurrencyPurchaseListItem>(parentView.inflate(R.layout.item_purchase)) {

        init {
            // The item is read when the click happens, not when the listener is set.
            itemView.setOnClickListener { onItemClicks.invoke(item) }
        }

        override fun bind(item: CurrencyPurchaseListItem) {
            amountText.setDrawableStart(AmountIconFetcher.fetch(itemView.context, item.amount))
            // The amount value both picks the plural form and fills the format argument; for
            // example, 5 selects the form for 5 and prints 5.
            amountText.text = itemView.resources.getQuantityString(
                R.plurals.profile_coins_balance_plurals,
                item.amount.value,
                item.amount.value
            )
            priceText.text = CurrencyFormat.getFormattedCurrency(item.priceCurrencyCode, item.price)
            isLoading(item.isLoading)
        }

        // Only the loading flag is reapplied here, so this method does not redraw changes to
        // price, amount or currency code.
        override fun change(oldItem: CurrencyPurchaseListItem, newItem: CurrencyPurchaseListItem) {
            if (oldItem.isLoading != newItem.isLoading) {
                isLoading(newItem.isLoading)
            }
        }

        // Price and progress bar always take opposite visibility, so exactly one of them shows.
        private fun isLoading(isLoading: Boolean) {
            priceText.isVisible = isLoading.not()
            progressBar.isVisible = isLoading
        }
    }

}
