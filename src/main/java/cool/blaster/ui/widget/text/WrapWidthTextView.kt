package cool.blaster.ui.widget.text

import android.content.Context
import android.text.Layout
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.ceil

class WrapWidthTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Call the super method to correctly measure the text with the line breaks
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The layout is null until the text has been laid out. In that case the width measured by
        // super is kept.
        layout?.let {
            // Shrink the width to the widest laid-out line
            val width = ceil(getMaxLineWidth(it)).toInt() + compoundPaddingLeft + compoundPaddingRight
            // The height of the text can stay the same
            setMeasuredDimension(width, measuredHeight)
        }
    }

    /**
     * Returns the widest line width, or 0 when there are no lines. With 0, the view is only as
     * wide as its horizontal paddings.
     */
    private fun getMaxLineWidth(layout: Layout): Float {
        var maxWidth = 0.0f
        var i = 0
        val lineCount = layout.lineCount
        while (i < lineCount) {
            if (layout.getLineWidth(i) > maxWidth) {
                maxWidth = layout.getLineWidth(i)
            }
            i++
        }
        return maxWidth
    }

}
