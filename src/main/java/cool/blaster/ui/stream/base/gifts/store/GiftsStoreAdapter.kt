/*
 * Lists store gifts, binding each row's icon, title, price, currency icon and up to two badges.
 * Taps on a row go to the callback passed in. Selection is shown by marking the row selected and
 * toggling the icon animation. The diff callback compares only isSelected as content, and change
 * reapplies the selection only when that flag differs.
 */
package cool.blaster.ui.stream.base.gifts.store

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil

import cool.blaster.R
import cool.blaster.api.data.GiftData
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseItemDiffCallback
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.AmountIconFetcher
import cool.blaster.util.inflate

import kotlinx.android.synthetic.main.item_gift.*

class GiftsStoreAdapter(
    private val onItemClicks: (GiftStoreListItem) -> Unit
) : BaseAdapter<GiftStoreListItem, GiftsStoreAdapter.GiftViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        return GiftViewHolder(parent)
    }

    override fun diffCallback(
        oldItems: List<GiftStoreListItem>,
        newItems: List<GiftStoreListItem>
    ): DiffUtil.Callback {
        return GiftsDiffCallback(oldItems, newItems)
    }

    inner class GiftViewHolder(parentView: ViewGroup) :
        BaseViewHolder<GiftStoreListItem>(parentView.inflate(R.layout.item_gift)) {

        init {
            itemView.setOnClickListener {
                // Reads item when the click happens, so a recycled holder reports the row it shows
                // at that moment.
                onItemClicks(item)
            }
        }

        override fun bind(item: GiftStoreListItem) {
            changeSelect(item.isSelected)

            giftImage.setWebpAnimation(item.gift.iconUrl, autoPlay = false)
            titleText.text = item.gift.title
            priceText.text = item.gift.price.value.toString()
            currencyIconImage.setImageDrawable(AmountIconFetcher.fetch(context, item.gift.price))

            // A null badges list, or a list with fewer entries, hides that badge view.
            badgeFirstText.bindBadge(item.gift.badges?.getOrNull(0))
            badgeSecondText.bindBadge(item.gift.badges?.getOrNull(1))
        }

        /**
         * Only the selection is refreshed here, and the icon, texts and badges keep their earlier
         * binding.
         */
        override fun change(oldItem: GiftStoreListItem, newItem: GiftStoreListItem) {
            if (oldItem.isSelected != newItem.isSelected) {
                changeSelect(newItem.isSelected)
            }
        }

        private fun changeSelect(isSelected: Boolean) {
            itemView.isSelected = isSelected
            giftImage.toggleAnimationState(isSelected, false)
        }

        /**
         * Badge colors are hex strings without the hash, e.g. "FF0000" becomes "#FF0000".
         * parseColor throws on a malformed value.
         */
        private fun TextView.bindBadge(badge: GiftData.Badge?) {
            isVisible = badge != null
            if (badge != null) {
                text = badge.text
                setTextColor(Color.parseColor("#${badge.textColor}"))
                // mutate lets this row recolor its background without changing other drawables
                // that share its state. A background that is not a GradientDrawable is left
                // unchanged.
                background
                    ?.mutate()
                    .let { background -> background as? GradientDrawable }
                    ?.setColors(
                        intArrayOf(
                            Color.parseColor("#${badge.backgroundColorFrom}"),
                            Color.parseColor("#${badge.backgroundColorTo}")
                        )
                    )
            }
        }

    }

    class GiftsDiffCallback(
        oldList: List<GiftStoreListItem>,
        newList: List<GiftStoreListItem>
    ) :
        BaseItemDiffCallback<GiftStoreListItem>(oldList, newList) {

        override fun areContentsTheSame(
            oldItem: GiftStoreListItem,
            newItem: GiftStoreListItem
        ): Boolean {
            // Only the selection counts as content, so a gift with the same id but a changed title
            // or price is not reported as changed.
            return oldItem.isSelected == newItem.isSelected
        }

    }

}
