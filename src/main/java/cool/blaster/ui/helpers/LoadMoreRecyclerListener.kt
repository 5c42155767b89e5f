package cool.blaster.ui.helpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onLoadMore] on each forward scroll that shows one of the last 5 items of a list laid out
 * by a LinearLayoutManager (GridLayoutManager included).
 */
class LoadMoreRecyclerListener(private val onLoadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dx <= 0 && dy <= 0) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 5) {
            onLoadMore()
        }
    }
}
