/*
 * Adapts DiffUtil's position-based callback to item-based checks that subclasses can override,
 * mapping each position to its item and treating any out-of-range position as no match and no
 * payload. Items count as the same only when both implement Identity with equal ids, contents are
 * compared with equals, and the payload is a Change holding both items, which BaseAdapter unpacks
 * when binding.
 */
package cool.blaster.ui.common.list

import androidx.recyclerview.widget.DiffUtil

@Suppress("UNCHECKED_CAST")
open class BaseItemDiffCallback<T>(val oldList: List<T>, val newList: List<T>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList.getOrNull(oldItemPosition)
        val newItem = newList.getOrNull(newItemPosition)

        // A missing or null item on either side always counts as different.
        return if (oldItem != null && newItem != null) {
            areItemsTheSame(oldItem, newItem)
        } else {
            false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList.getOrNull(oldItemPosition)
        val newItem = newList.getOrNull(newItemPosition)

        return if (oldItem != null && newItem != null) {
            areContentsTheSame(oldItem, newItem)
        } else {
            false
        }
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldList.getOrNull(oldItemPosition)
        val newItem = newList.getOrNull(newItemPosition)

        return if (oldItem != null && newItem != null) {
            getChangePayload(oldItem, newItem)
        } else {
            null
        }
    }

    open fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
        // Items not implementing Identity are never the same, so DiffUtil reports them as removed
        // and inserted rather than changed.
        val oldIdentity = oldItem as? Identity ?: return false
        val newIdentity = newItem as? Identity ?: return false
        return oldIdentity.id == newIdentity.id
    }

    open fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return oldItem == newItem
    }

    /**
     * DiffUtil asks for this only when items are the same but contents differ.
     */
    open fun getChangePayload(oldItem: T, newItem: T): Any? {
        return Change(oldItem, newItem)
    }

    data class Change<T>(val oldItem: T, val newItem: T)
}
