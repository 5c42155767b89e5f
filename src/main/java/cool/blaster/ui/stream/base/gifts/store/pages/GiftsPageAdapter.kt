/*
 * Splits a flat list of gift store items into fixed-size pages and shows each page as its own
 * grid. setItemsAllPages chunks the items into GiftsPageItem pages of rowCount * spanCount gifts.
 * Each page view holder owns a GiftsStoreAdapter laid out with spanCount columns. All pages share
 * one recycled view pool, so gift views can move between pages.
 */
package cool.blaster.ui.stream.base.gifts.store.pages

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseItemDiffCallback
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.stream.base.gifts.store.GiftStoreListItem
import cool.blaster.ui.stream.base.gifts.store.GiftsStoreAdapter
import cool.blaster.util.inflate

class GiftsPageAdapter(
    private val rowCount: Int,
    private val spanCount: Int,
    val onItemClicks: (item: GiftStoreListItem) -> Unit
) : BaseAdapter<GiftsPageItem, GiftsPageAdapter.GiftsPageViewHolder>() {

    // Shared between all pages so gift views can be reused across them
    private val giftsRecycledViewPool = RecyclerView.RecycledViewPool().apply {
        // Caps view type 0 at two pages' worth of gift views; for example, rowCount 2 and
        // spanCount 4 keep up to 16 spare views.
        setMaxRecycledViews(0, 2 * rowCount * spanCount)
    }

    fun setItemsAllPages(items: List<GiftStoreListItem>) {
        // Each page's id is its index. With 10 gifts and 8 per page, this gives pages 0 and 1, and
        // the last page holds 2 gifts. chunked needs rowCount * spanCount to be positive.
        setItems(
            items.chunked(rowCount * spanCount).mapIndexed { index, giftsOnPage ->
                GiftsPageItem(index, giftsOnPage)
            }
        )
    }

    /**
     * Ids come from page indices, so DiffUtil matches pages by position. Reporting contents as
     * always different makes every matched page rebind and push its new gifts to its inner
     * adapter.
     */
    override fun diffCallback(
        oldItems: List<GiftsPageItem>,
        newItems: List<GiftsPageItem>
    ): DiffUtil.Callback = object : BaseItemDiffCallback<GiftsPageItem>(oldItems, newItems) {
        // Pages are always rebound
        override fun areContentsTheSame(oldItem: GiftsPageItem, newItem: GiftsPageItem) = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GiftsPageViewHolder(parent)

    inner class GiftsPageViewHolder(parentView: ViewGroup) :
        BaseViewHolder<GiftsPageItem>(parentView.inflate(R.layout.item_gifts_page)) {

        // One inner adapter is created per holder, and bind only swaps its items.
        private val giftsAdapter: GiftsStoreAdapter by lazy { GiftsStoreAdapter(onItemClicks) }

        init {
            val recyclerView = containerView.findViewById<RecyclerView>(cool.blaster.app.R.id.giftsRecyclerView)

            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, spanCount)
            recyclerView.adapter = giftsAdapter
            recyclerView.setRecycledViewPool(giftsRecycledViewPool)
            // Tells the inner RecyclerView that item changes do not change its own size.
            recyclerView.setHasFixedSize(true)
        }

        override fun bind(item: GiftsPageItem) {
            giftsAdapter.setItems(item.giftList)
        }
    }
}
