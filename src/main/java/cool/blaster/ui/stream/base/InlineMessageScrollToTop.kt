/*
 * Smoothly scrolls the inline message list back to position 0. The clicked view is ignored, and if
 * the list is not found the call does nothing.
 */
package cool.blaster.ui.stream.base

import android.view.View
import android.view.ViewGroup
import cool.blaster.app.R
import cool.blaster.ui.common.list.RecyclerViewFadingEdge

class InlineMessageScrollToTop(
    private val controlsLayout: ViewGroup
) : (View) -> Unit {

    override fun invoke(it: View) {
        controlsLayout.findViewById<RecyclerViewFadingEdge>(R.id.inlineMessageRecyclerView)
            ?.smoothScrollToPosition(0)
    }

}
