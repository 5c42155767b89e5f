/*
 * Counts insert notifications that arrive while the list is scrolled away from the bottom and
 * reports each new count through the callback. On scroll it compares computeIsListOnBottom with
 * the last state: leaving the bottom registers the adapter observer, returning unregisters it and
 * resets the count to zero. attach adds the scroll listener; detach removes it and the observer.
 */
package cool.blaster.ui.common.list

import androidx.recyclerview.widget.RecyclerView
import cool.blaster.util.computeIsListOnBottom

class NewItemsOnScrolledHelper(
    private val newItemsCountOnScrollChanged: ((Int) -> Unit)
) : RecyclerView.OnScrollListener() {
    /**
     * Starts true, so the observer is registered only after the first scroll away from the bottom.
     */
    private var isChatLastItemVisible = true

    var newItemsCount = 0
        /**
         * Every assignment, including the reset to 0, invokes the callback even when the value is
         * unchanged.
         */
        private set(value) {
            field = value
            newItemsCountOnScrollChanged(value)
        }

    private val newItemsObserver = NewItemsObserver {
        // Counts notifications, not rows: one notifyItemRangeInserted of 3 rows adds 1.
        newItemsCount += 1
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val isListOnBottom = recyclerView.computeIsListOnBottom()

        // Acting only on transitions keeps the observer from being registered twice; the empty
        // catches absorb what RecyclerView throws for a duplicate or unknown observer.
        if (isChatLastItemVisible != isListOnBottom) {
            isChatLastItemVisible = isListOnBottom
            if (!isListOnBottom) {
                try {
                    recyclerView.adapter?.registerAdapterDataObserver(newItemsObserver)
                } catch (e: Exception) {
                }
            } else {
                try {
                    recyclerView.adapter?.unregisterAdapterDataObserver(newItemsObserver)
                } catch (e: Exception) {
                }
                newItemsCount = 0
            }
        }
    }

    fun attach(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(this)
    }

    fun detach(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(this)
        // Unregisters even if never registered; the catch absorbs that case.
        try {
            recyclerView.adapter?.unregisterAdapterDataObserver(newItemsObserver)
        } catch (e: Exception) {
        }
    }

    class NewItemsObserver(private val onItemInsert: () -> Unit) : RecyclerView.AdapterDataObserver() {
        /**
         * Only range insertions count; changes, removals and full data-set changes are ignored.
         */
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            onItemInsert()
        }
    }
}
