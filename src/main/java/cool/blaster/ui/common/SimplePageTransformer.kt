/*
 * Fades and slides each child of a ViewPager2 page by its own factor as the page moves, so
 * children further down the list move differently from earlier ones.
 */
package cool.blaster.ui.common

import android.view.View
import android.view.ViewGroup

import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2

import cool.blaster.util.rangeFloat
import cool.blaster.util.reverse

import kotlin.math.absoluteValue

class SimplePageTransformer : ViewPager2.PageTransformer {
    companion object {
        private const val MAX_PROGRESS_OFFSET = 0.3f
    }
    override fun transformPage(page: View, position: Float) {
        if (page is ViewGroup) {
            page.children.forEachIndexed { index, view ->
                val progressByViewIndex = getOffsetProgressByViewIndex(index, page.childCount)
                view.alpha = position.absoluteValue.reverse() * progressByViewIndex
                view.translationX = (-position) * progressByViewIndex * page.measuredWidth
            }
        }
    }

    /**
     * The index fraction runs from 1/count for the first child to 1 for the last, for example 1/3,
     * 2/3 and 1 for three children.
     */
    private fun getOffsetProgressByViewIndex(index: Int, count: Int) = 1f - rangeFloat(0f, MAX_PROGRESS_OFFSET, (index + 1).toFloat() / count)
}
