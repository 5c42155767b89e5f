package cool.blaster.ui.helpers

/**
 * Adapter side of SimpleItemTouchHelperCallback: reorders on drag and removes on swipe.
 */
interface ItemTouchHelperAdapter {

    fun onItemMove(from: Int, to: Int): Boolean

    fun onItemDismiss(position: Int) {}
}
