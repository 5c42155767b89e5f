/*
 * Forwards each DiffUtil update to the matching adapter notify call. Its only state is the
 * position of the latest insert, which the caller can read after dispatching a diff.
 */
package cool.blaster.ui.helpers

import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView

/**
 * Passes DiffUtil updates to the adapter and remembers where the last insert went.
 */
class ListUpdateHandler(private val adapter: RecyclerView.Adapter<*>) : ListUpdateCallback {

    var lastInsertPosition: Int? = null
        private set

    override fun onInserted(position: Int, count: Int) {
        // This is stored before notifying. Removes, moves and changes leave it unchanged.
        lastInsertPosition = position
        adapter.notifyItemRangeInserted(position, count)
    }

    override fun onRemoved(position: Int, count: Int) {
        adapter.notifyItemRangeRemoved(position, count)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        adapter.notifyItemMoved(fromPosition, toPosition)
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        adapter.notifyItemRangeChanged(position, count, payload)
    }
}
