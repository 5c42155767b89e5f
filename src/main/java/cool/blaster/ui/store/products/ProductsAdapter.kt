/*
 * Shows store rows as headers and product cards in a RecyclerView. Each row's layout id is its
 * view type, so onCreateViewHolder inflates that layout and picks the matching holder, and
 * onBindViewHolder casts the row to the type that holder expects. A product holder keeps its bound
 * item, so the premium price click, wired once, reports whichever product the recycled view
 * currently shows.
 */
package cool.blaster.ui.store.products

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.ProductData
import cool.blaster.ui.widget.ScaledDrawable
import cool.blaster.util.getString
import cool.blaster.util.insertSpan
import cool.blaster.util.span
import cool.blaster.util.withInsets
import cool.blaster.util.dp
import cool.blaster.util.inflate
import cool.blaster.util.setDrawableEnd
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.item_store_header.view.*
import kotlinx.android.synthetic.main.item_store_product.view.*

class ProductsAdapter(private val onPremiumPriceClicks: (ProductListItem.ProductItem) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Starts empty, so getItemCount is 0 until setItems runs.
    private var items: List<ProductListItem> = emptyList()

    // Keeps the given list reference and redraws every row, with no diffing.
    fun setItems(items: List<ProductListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].getItemViewType()
    }


    // Any view type other than the two layouts throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_store_header -> HeaderViewHolder(parent.inflate(viewType))
            R.layout.item_store_product -> ProductViewHolder(parent.inflate(viewType), onPremiumPriceClicks)
            else -> throw IllegalStateException("incorrect viewType")
        }
    }

    // The casts hold because getItemViewType chose the holder from the same row's type.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(items[position] as ProductListItem.HeaderItem)
        } else if (holder is ProductViewHolder) {
            holder.bind(items[position] as ProductListItem.ProductItem)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ProductListItem.HeaderItem) {
            itemView.headerText.text = item.header
        }
    }

    class ProductViewHolder(itemView: View, onPremiumPriceClicks: (ProductListItem.ProductItem) -> Unit)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Null until the first bind. The click handler reads it when clicked, so after recycling
         * it gives the latest bound product.
         */
        private var item: ProductListItem.ProductItem? = null
        /**
         * Built once per holder: a coin scaled to 13dp with a 3dp bottom inset, placed in a 13 by
         * 16 dp span.
         */
        private val coinIconSpan = ScaledDrawable(R.drawable.ic_coin, dp(13)).withInsets(bottom = dp(3)).span(
                width = dp(13),
                height = dp(16)
        )

        init {
            // Set once here because the coin at the end of the price text is the same for every
            // row.
            itemView.priceText.setDrawableEnd(ScaledDrawable(R.drawable.ic_coin, dp(16)))
            // Registered once per holder rather than on each bind. Before the first bind, item is
            // null and a click does nothing.
            itemView.premiumPriceText.setOnClickListenerWithLock {
                item?.run(onPremiumPriceClicks)
            }
        }


        fun bind(item: ProductListItem.ProductItem) {
            this.item = item
            // Both branches set alpha because a recycled view keeps the previous row's opacity.
            if (item.status == ProductData.Status.INACTIVE) {
                itemView.iconDraweeView.alpha = 0.5f
                itemView.priceText.alpha = 0.5f
            } else {
                itemView.iconDraweeView.alpha = 1f
                itemView.priceText.alpha = 1f
            }
            itemView.iconDraweeView.setImageURI(item.iconUrl)
            itemView.titleText.text = item.title
            itemView.descriptionText.text = item.description
            itemView.priceText.text = item.price.value.toString()

            // Shown only when a premium price exists and the product is not INACTIVE.
            itemView.premiumPriceText.visibility = if (item.premiumPrice != null && item.status != ProductData.Status.INACTIVE) View.VISIBLE else View.GONE
            // The text is set even when the view is hidden, so with no premium price the number
            // falls back to 0. For example, a premium value of 50 inserts "50 " followed by the
            // coin span.
            itemView.premiumPriceText.text = getString(R.string.balance_subscription_offer).insertSpan(TextUtils.concat((item.premiumPrice?.value ?: 0).toString(), " ", coinIconSpan))
        }
    }
}
