/*
 * Lets the user reorder list items by long-press drag and remove them by swiping, passing both
 * actions to an ItemTouchHelperAdapter. getMovementFlags picks directions from the layout manager,
 * but only for holders that implement ItemTouchHelperViewHolder and report isPossibleToMove().
 * onMove forwards position changes to the adapter, and onSwiped forwards the dismissal. During a
 * swipe, onChildDraw fades the row, and clearView restores its alpha. The holder's onItemSelected
 * and onItemClear hooks bracket each gesture.
 */
package cool.blaster.ui.helpers

import android.graphics.Canvas
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

class SimpleItemTouchHelperCallback(private val mAdapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        var dragFlags = 0
        // A holder that is not an ItemTouchHelperViewHolder, or that reports it cannot move, gets
        // flags (0, 0), so it can be neither dragged nor swiped.
        if ((viewHolder as? ItemTouchHelperViewHolder)?.isPossibleToMove() != true) {
            return makeMovementFlags(0, dragFlags)
        }
        val swipeFlags: Int
        if (recyclerView.layoutManager is GridLayoutManager) {
            // In a grid, items drag in all four directions and swiping is off, so onSwiped never
            // fires there.
            dragFlags = ItemTouchHelper.LEFT or ItemTouchHelper.UP or ItemTouchHelper.RIGHT or ItemTouchHelper.DOWN
            swipeFlags = 0
        } else {
            // Any layout manager that is not a LinearLayoutManager gives a null orientation, which
            // is treated like horizontal: drag START/END, swipe UP/DOWN.
            val orientation = (recyclerView.layoutManager as? LinearLayoutManager)?.orientation
            swipeFlags = if (orientation == RecyclerView.VERTICAL) {
                ItemTouchHelper.START or ItemTouchHelper.END
            } else {
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
            }
            dragFlags = if (orientation == RecyclerView.VERTICAL) {
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
            } else {
                ItemTouchHelper.START or ItemTouchHelper.END
            }
        }
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, source: ViewHolder, target: ViewHolder): Boolean {
        // Refusing a fixed target keeps movable items from being dropped onto or past it, and the
        // adapter is not told about the move.
        if ((target as? ItemTouchHelperViewHolder)?.isPossibleToMove() != true) {
            return false
        }
        mAdapter.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with swipe distance. For example, a 400 px wide row swiped by
            // dX = -100 gets alpha 1 - 100/400 = 0.75, and reaches 0 at a full-width swipe.
            val alpha = 1 - Math.abs(dX) / viewHolder.itemView.width
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ItemTouchHelperViewHolder) {
                viewHolder.onItemSelected()
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // The alpha set in onChildDraw stays on the recycled view unless it is reset here.
        viewHolder.itemView.alpha = 1.0f
        if (viewHolder is ItemTouchHelperViewHolder) {
            viewHolder.onItemClear()
        }
    }
}
