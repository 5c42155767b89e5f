/*
 * Holds a RecyclerView adapter's item list and keeps the view in step with it: setItems diffs the
 * old and new lists through diffCallback and dispatches the result, while addItems and the remove
 * methods send range notifications directly. Bind calls go to any BaseViewHolder, which first
 * stores the item through onItemChanged and then either binds it fully or applies a Change
 * payload. The attached RecyclerView is held weakly and cleared on detach.
 */
package cool.blaster.ui.common.list

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    /**
     * A weak reference, so the adapter does not keep the RecyclerView from being
     * garbage-collected.
     */
    private var recyclerViewRef: WeakReference<RecyclerView>? = null

    /**
     * Null before the adapter is attached, after it is detached, or once the view has been
     * collected.
     */
    val recyclerView: RecyclerView?
        get() = recyclerViewRef?.get()

    private val itemList = mutableListOf<T>()

    /**
     * Only one listener is kept; a later doOnSetItems call replaces the earlier one.
     */
    private var onSetItems: ((oldItems: List<T>, newItems: List<T>) -> Unit)? = null

    /**
     * Exposes the live backing list, not a copy, so it reflects every later change.
     */
    val items: List<T>
        get() = itemList

    fun doOnSetItems(onSetItems: (oldItems: List<T>, newItems: List<T>) -> Unit) {
        this.onSetItems = onSetItems
    }

    open fun clear() {
        setItems(emptyList())
    }

    fun getItems1(): List<T> = itemList

    open fun setItems(newItems: List<T>) {
        // A copy is needed because itemList is cleared below; without it DiffUtil would compare
        // against an emptied list.
        val oldItems = itemList.toMutableList()
        onSetItems?.invoke(oldItems, newItems)
        // The diff is computed before the list is replaced and dispatched after, so item counts
        // match the updates RecyclerView receives; calculateDiff runs on the calling thread.
        val diffResult = DiffUtil.calculateDiff(diffCallback(oldItems, newItems))
        itemList.clear()
        itemList.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Appends without diffing and without calling onSetItems; with 5 items, adding 3 sends
     * notifyItemRangeInserted(5, 3).
     */
    open fun addItems(newItems: List<T>) {
        val oldSize = itemList.size
        itemList.addAll(newItems)
        notifyItemRangeInserted(oldSize, newItems.size)
    }

    // Uses equals and removes only the first match; an item not in the list (-1) is no position.
    open fun removeItem(item: T): Boolean = removeItemByPosition(itemList.indexOf(item))

    open fun removeItemByPosition(position: Int): Boolean {
        // Covers -1 from indexOf and any out-of-range position, which return false with no change.
        if (position in 0 until itemList.size) {
            // If the notification fails, the item is put back and false is returned, so the list
            // and the view stay in step.
            val removed = itemList.removeAt(position)
            runCatching {
                notifyItemRemoved(position)
            }.onFailure {
                itemList.add(position, removed)
                return false
            }
            return true
        }
        return false
    }

    override fun getItemCount(): Int = itemList.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerViewRef = WeakReference(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clears the referent but keeps the wrapper, so recyclerView then returns null.
        this.recyclerViewRef?.clear()
    }

    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        (holder as? BaseViewHolder<T>)?.onAttachedToWindow()
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        (holder as? BaseViewHolder<T>)?.onDetachedFromWindow()
    }

    open fun diffCallback(oldItems: List<T>, newItems: List<T>): DiffUtil.Callback {
        return BaseItemDiffCallback(oldItems, newItems)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Positions past the list, such as a footer row added by a subclass, bind nothing here.
        itemList.getOrNull(position)?.let {
            (holder as? BaseViewHolder<T>)?.onItemChanged(it)
            (holder as? BaseViewHolder<T>)?.bind(it)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        val payloadsFiltered = payloads.filterIsInstance<BaseItemDiffCallback.Change<*>>()

        // Without Change payloads the default adapter path falls back to the full two-argument
        // bind.
        if (payloadsFiltered.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // When several updates were merged, the first oldItem and last newItem are used:
            // updates A to B then B to C give change(A, C).
            val oldItem =
                (payloadsFiltered.first() as BaseItemDiffCallback.Change<T>).oldItem
            val newItem =
                (payloadsFiltered.last() as BaseItemDiffCallback.Change<T>).newItem
            (holder as? BaseViewHolder<T>)?.onItemChanged(newItem)
            (holder as? BaseViewHolder<T>)?.change(oldItem, newItem)
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        (holder as? BaseViewHolder<T>)?.onViewRecycled()
    }
}
