/*
 * Linear layout manager for the broadcast messages list. It catches any Exception thrown while
 * laying out children and reports it through sendThrowable instead of letting it propagate.
 */
package cool.blaster.ui.stream.base

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.util.sendThrowable

class StreamControlsBroadcastMessagesLayoutManager(
    private val recyclerView: RecyclerView,
    context: Context,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            sendThrowable(e)
        }
    }

    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

}
