package cool.blaster.ui.helpers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [marginInPx] above and below every item, and on its left and right too unless
 * [isHorizontal] is false.
 */
class MarginItemDecoration(
    private val marginInPx: Int,
    private val isHorizontal: Boolean = true
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isHorizontal) {
            outRect.left = marginInPx
            outRect.right = marginInPx
        }
        outRect.top = marginInPx
        outRect.bottom = marginInPx
    }
}
