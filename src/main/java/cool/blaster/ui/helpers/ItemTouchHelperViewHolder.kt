package cool.blaster.ui.helpers

/**
 * Holder side of SimpleItemTouchHelperCallback.
 */
interface ItemTouchHelperViewHolder {

    /** False keeps the item fixed: it can't be dragged and others can't be dropped on it. */
    fun isPossibleToMove(): Boolean

    /** The item was picked up for a drag or swipe. */
    fun onItemSelected()

    /** The drag or swipe ended. */
    fun onItemClear()
}
