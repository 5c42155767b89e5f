package cool.blaster.util

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The stock search treats the RecyclerView padding as hidden. Here a child counts as completely
 * visible when it fits inside the whole RecyclerView, padding included, as seen with
 * clipToPadding off.
 */
class FixedFindPositionLinearLM(context: Context) : LinearLayoutManager(context) {

    override fun findLastCompletelyVisibleItemPosition(): Int {
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i) ?: continue
            val fits = if (orientation == VERTICAL) {
                getDecoratedTop(child) >= 0 && getDecoratedBottom(child) <= height
            } else {
                getDecoratedLeft(child) >= 0 && getDecoratedRight(child) <= width
            }
            if (fits) {
                return getPosition(child)
            }
        }
        return RecyclerView.NO_POSITION
    }
}
