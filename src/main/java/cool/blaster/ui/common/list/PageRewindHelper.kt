/*
 * Detects an upward scroll of at least one item height within a single scroll sequence and turns
 * it into a rewind: the scroll in progress is halted, the list snaps to a page position, and
 * onRewind receives that position. attach must run first, because it sets the layout manager and
 * the callbacks that the listener methods read. Scroll distance builds up in scrollOffset through
 * onScrolled and is cleared whenever the list goes idle. While the predicate returns false, touch
 * gestures are intercepted and swallowed.
 */
package cool.blaster.ui.common.list

import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class PageRewindHelper : RecyclerView.OnScrollListener(), RecyclerView.OnItemTouchListener {

    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The height of the first item measured is cached here and reused for every later threshold
     * check.
     */
    private var itemViewHeight = 0

    private var scrollOffset = 0L
    private val delegate = RecyclerView.SimpleOnItemTouchListener()
    private lateinit var swipeBackAllowedPredicate: () -> Boolean
    private lateinit var onRewind: (Int) -> Unit

    private val isSwipeBackAllowed: Boolean
        get() = swipeBackAllowedPredicate()

    fun attach(
        recyclerView: RecyclerView,
        swipeBackAllowedPredicate: () -> Boolean,
        onRewind: (Int) -> Unit
    ) {
        linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager
            ?: error("layout manager must by LinearLayoutManager!")
        recyclerView.addOnScrollListener(this)
        recyclerView.addOnItemTouchListener(this)
        this.swipeBackAllowedPredicate = swipeBackAllowedPredicate
        this.onRewind = onRewind
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Returning true sends the gesture to onTouchEvent, which forwards it to a listener that
        // does nothing, so touch does not move the list while swipe back is disallowed.
        return !isSwipeBackAllowed
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        delegate.onTouchEvent(rv, e)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        delegate.onRequestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        scrollOffset += dy
        if (itemViewHeight == 0) {
            itemViewHeight = recyclerView.findViewHolderForAdapterPosition(
                linearLayoutManager.findFirstVisibleItemPosition()
            )?.itemView?.measuredHeight ?: return
        }
        // Example: with an item height of 800, dy values of -300, -300 and -250 bring the offset
        // to -850, so the third callback triggers a rewind.
        if (dy < 0 && scrollOffset < 0 && abs(scrollOffset) >= itemViewHeight) {
            cancelScroll(recyclerView)
            onRewind.invoke(getCurrentPagePosition(recyclerView))
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            scrollOffset = 0L
        }
    }

    private fun cancelScroll(view: RecyclerView) {
        try {
            view.suppressLayout(true)
            view.suppressLayout(false)
        } finally {
            // This runs in finally, so the snap happens even if the layout suppression throws.
            view.smoothScrollToPosition(getCurrentPagePosition(view))
        }
    }

    private fun getCurrentPagePosition(view: RecyclerView): Int {
        linearLayoutManager.findFirstVisibleItemPosition().also { firstPosition ->
            val currentPageTop = view.findViewHolderForAdapterPosition(firstPosition)?.itemView?.top
                ?: (0 - view.bottom)
            linearLayoutManager.findLastVisibleItemPosition().also {
                val nextPageTop = view.findViewHolderForAdapterPosition(it)?.itemView?.top
                    ?: (0 - view.bottom)
                // Example: if the first visible item is 3 with top -200 and the last is 4 with top
                // 600, the result is 4. A holder that cannot be found counts as minus the view's
                // bottom.
                return if (currentPageTop <= nextPageTop) it else firstPosition
            }
        }
    }
}
