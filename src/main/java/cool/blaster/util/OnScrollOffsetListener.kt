/*
 * Adds up vertical scroll deltas into a running offset from where the listener was attached,
 * reporting each new total.
 */
package cool.blaster.util

import androidx.recyclerview.widget.RecyclerView

internal class OnScrollOffsetListener(
    private val onScrollOffset: (offset: Int) -> Unit
) : RecyclerView.OnScrollListener() {

    private var scrollOffset = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        scrollOffset += dy
        onScrollOffset(scrollOffset)
    }
}
