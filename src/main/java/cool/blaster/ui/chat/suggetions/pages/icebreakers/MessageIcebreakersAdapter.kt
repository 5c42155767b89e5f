/*
 * Reveals icebreaker rows one at a time until their container is full, then reports how many fit.
 * setItems starts the count at one. After each bind, the adapter waits for the next pre-draw and
 * measures the rows laid out so far against the container. It then either inserts the next row,
 * which repeats the check, or drops the row that overflowed. The callbacks stored by setItems
 * receive either the final count or a signal that the rows are too short.
 */
package cool.blaster.ui.chat.suggetions.pages.icebreakers

import android.view.View
import android.view.ViewGroup

import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.RecyclerView

class MessageIcebreakersAdapter(onItemClicks: (MessageIcebreakerListItem) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<MessageIcebreakerViewHolder>() {
    private var items: List<MessageIcebreakerListItem> = mutableListOf()
    private var itemCount: Int = 0

    private var onItemsShown: ((Int) -> Unit)? = null

    private var onItemsImpossibleShow: (() -> Unit)? = null

    private val onItemClicks = onItemClicks

    fun setItems(items: List<MessageIcebreakerListItem>, onItemsShown: (Int) -> Unit, onItemsImpossibleShow: () -> Unit) {
        if (items.isEmpty()) {
            return
        }
        this.items = items
        this.onItemsShown = onItemsShown
        this.onItemsImpossibleShow = onItemsImpossibleShow
        // Only the first row is exposed at first, and onBindViewHolder grows the count after
        // measuring.
        itemCount = 1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemCount
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageIcebreakerViewHolder {
        return MessageIcebreakerViewHolder(parent, onItemClicks)
    }

    override fun onBindViewHolder(holder: MessageIcebreakerViewHolder, position: Int) {
        // A recycled holder may have been hidden by the overflow check below.
        holder.itemView.visibility = View.VISIBLE
        holder.bind(items[position])
        holder.itemView.doOnPreDraw {
            val currentParent = it.parent as ViewGroup
            val rvContainer = currentParent.parent as ViewGroup
            // Sums the measured heights plus the vertical margins of every child now in the
            // RecyclerView, including the row just bound.
            val heightOfItems = currentParent.children.toList()
                .sumOf { item -> item.measuredHeight + (item.layoutParams as RecyclerView.LayoutParams).topMargin + (item.layoutParams as RecyclerView.LayoutParams).bottomMargin }

            // On overflow, this item is hidden, removed from the list and the count without it is
            // reported.
            if (rvContainer.measuredHeight <= heightOfItems) {
                holder.itemView.visibility = View.GONE
                itemCount--
                notifyItemRemoved(itemCount)
                onItemsShown?.invoke(itemCount)
            } else {
                // Example: in a 400px container with 150px rows, totals of 150 and 300 fit, so
                // rows two and three are inserted. At 450 the total overflows, so row three is
                // hidden and 2 is reported.
                if (items.size > itemCount) {
                    itemCount++
                    notifyItemInserted(
                        itemCount - 1
                    )

                } else {
                    val seeMoreButtonSize =
                        (rvContainer.measuredHeight / 2)
                    // Every item fits here. For example, a single 150px row in a 400px container
                    // is under 200, so the impossible callback runs instead of the count.
                    if (heightOfItems < seeMoreButtonSize) {
                        onItemsImpossibleShow?.invoke()
                    } else {
                        onItemsShown?.invoke(itemCount)
                    }
                }
            }
        }

    }
}
