/*
 * Makes a pager exactly as tall as its tallest page rather than the height its parent offers.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class DynamicHeightViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val childCount = childCount
        var maxHeight = 0
        // Each child is measured with unspecified height to get its natural size; pages of 120 and
        // 200 px with 8 px top and bottom padding give an exact 216 px. With no children or all
        // zero heights, the parent's spec is kept.
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = child.getMeasuredHeight()
            if (h > maxHeight) {
                maxHeight = h
            }
        }

        super.onMeasure(widthMeasureSpec, if (maxHeight != 0) {
            View.MeasureSpec.makeMeasureSpec(paddingTop + maxHeight + paddingBottom, View.MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpec
        })
    }

}
