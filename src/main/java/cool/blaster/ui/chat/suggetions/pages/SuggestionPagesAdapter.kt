/*
 * Splits one icebreaker list into pages found lazily: each bound page gets all items from its
 * start onward and reports how many it fit, which fixes the next page's start. Pages are appended
 * one at a time until the items run out, then the caller is told.
 */
package cool.blaster.ui.chat.suggetions.pages

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem

internal class SuggestionPagesAdapter(onIcebreakerClicks: (MessageIcebreakerListItem) -> Unit) :
        RecyclerView.Adapter<SuggestionsPageViewHolder>() {

    private val onIcebreakerClicks: (MessageIcebreakerListItem) -> Unit

    private var items: List<MessageIcebreakerListItem> = emptyList()

    /**
     * Holds the index into items of the first item on each page; entry i belongs to page i.
     */
    private val pageStarts = mutableListOf<Int>()

    private var pageCount = 0

    private var onAllPagesShown: (() -> Unit)? = null

    init {
        this.onIcebreakerClicks = onIcebreakerClicks
    }

    fun setItems(items: List<MessageIcebreakerListItem>,
                 onAllPagesShown: () -> Unit) {
        // An empty list is ignored, so the previous pages stay.
        if (items.isEmpty()) return

        this.items = items
        this.onAllPagesShown = onAllPagesShown
        pageStarts.clear()
        pageStarts.add(0)
        pageCount = 1

        notifyDataSetChanged()
    }

    override fun getItemCount() = pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SuggestionsPageViewHolder(parent, onIcebreakerClicks)

    override fun onBindViewHolder(holder: SuggestionsPageViewHolder, position: Int) {
        val pageStart = pageStarts[position]
        holder.bind(items.drop(pageStart), { pageItemCount ->
            if (pageStarts.size > position + 1) return@bind
            // The early return stops a rebound page from adding its successor twice. For example,
            // with 10 items, page 0 fits 4, so the starts become 0,4 and page 1 is inserted; if
            // page 1 fits 6, start 10 ends paging.
            val itemsShownCount = pageStart + pageItemCount
            pageStarts.add(itemsShownCount)
            if (itemsShownCount < items.size) {
                pageCount++
                notifyItemInserted(pageCount - 1)
            } else {
                onAllPagesShown?.invoke()
            }
        }, {
            //in case if the last page of items is empty. We need to remove it from the list of pages
            pageCount--
            notifyItemRemoved(pageCount)
            onAllPagesShown?.invoke()
        })
    }
}
