package cool.blaster.ui.stream

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter

import cool.blaster.app.Fragment

class StreamPagerAdapter(
    private val fragment: Fragment
) : FragmentStateAdapter(fragment) {

    private var items: List<StreamPageListItem> = emptyList()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        // Without a LinearLayoutManager the position is -1, so settling never closes the pager.
        val linearLayoutManager = if (layoutManager is LinearLayoutManager) layoutManager else null

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val firstCompletelyVisibleItemPosition =
                    linearLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // Settling on an exit page closes the whole pager
                if (isPositionExitPage(firstCompletelyVisibleItemPosition)) {
                    fragment.finish()
                }
            }
        })
    }

    fun setItems(items: List<StreamPageListItem>) {
        this.items = items
        // A full reset, since the item count stays fixed at Int.MAX_VALUE whatever the list holds.
        notifyDataSetChanged()
    }

    // The first page, and any page past the only item, is an empty page used to leave the pager
    private fun isPositionExitPage(position: Int) =
        position == 0 || items.size == 1 && position > 1

    // Pages wrap around the item list, shifted by the leading exit page
    private fun findActualItemByPosition(position: Int) =
        if (items.isNotEmpty()) items.getOrNull((position - 1) % items.size) else null

    /**
     * Converts an item index to a page position by skipping the leading exit page. Item 0 is page
     * 1.
     */
    fun applyOffset(position: Int) = position + 1

    /**
     * The pager is effectively endless. Pages past the list wrap back to its start, and the count
     * never changes.
     */
    override fun getItemCount(): Int = Int.MAX_VALUE

    // The position in the high half and the user shown there in the low half: a page keeps its
    // fragment while it shows the same user, and gets a new one when the list changes what it shows.
    override fun getItemId(position: Int): Long {
        val userId = if (isPositionExitPage(position)) -1L else findActualItemByPosition(position)?.userId ?: -1L
        return (position.toLong() shl 32) or (userId.hashCode().toLong() and 0xFFFFFFFFL)
    }

    override fun containsItem(itemId: Long): Boolean =
        itemId >= 0 && getItemId((itemId ushr 32).toInt()) == itemId

    override fun createFragment(position: Int): androidx.fragment.app.Fragment {
        if (isPositionExitPage(position)) return androidx.fragment.app.Fragment()
        // With 3 items, page 4 maps to index (4 - 1) % 3 = 0, the first item again.
        val item = findActualItemByPosition(position)
        return if (item != null) StreamViewingPage.newInstance(item.userId, item.preview)
        else androidx.fragment.app.Fragment()
    }
}
