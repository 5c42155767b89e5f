/*
 * Linear layout manager for the fading-edge list. It catches any Throwable during child layout,
 * Errors included, and reports it through sendThrowable, which is broader than the Exception catch
 * used by the sibling managers.
 */
package cool.blaster.ui.stream.base

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.ui.common.list.RecyclerViewFadingEdge
import cool.blaster.util.sendThrowable

class StreamControlsFadingEdgeLayoutManager(
    private val recyclerView: RecyclerViewFadingEdge,
    context: Context,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (throwable: Throwable) {
            sendThrowable(throwable)
        }
    }

    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

}
