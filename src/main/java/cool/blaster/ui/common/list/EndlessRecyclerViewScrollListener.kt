/*
 * Calls onLoadMore while scrolling down near the list's end, where fewer than difference rows
 * remain after the last visible one; a list of no more than difference rows triggers it on every
 * scroll event.
 */
package cool.blaster.ui.common.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EndlessRecyclerViewScrollListener(
    private val onLoadMore: () -> Unit,
    private val difference: Int = DEFAULT_DIFFERENCE
) : RecyclerView.OnScrollListener() {
    companion object {
        private const val DEFAULT_DIFFERENCE = 10
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Throws when no layout manager is set, and the cast below throws unless it is a
        // LinearLayoutManager.
        val totalItemCount = recyclerView.layoutManager!!.itemCount
        val lastVisibleItem =
            (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

        if (totalItemCount > difference) {
            if (dy > 0) {
                // With 50 rows and difference 10, last visible 41 gives 9 and loads, 40 gives 10
                // and does not; each scroll event in range calls again.
                if (totalItemCount - lastVisibleItem < difference) {
                    onLoadMore()
                }
            }
        } else {
            onLoadMore()
        }
    }
}
