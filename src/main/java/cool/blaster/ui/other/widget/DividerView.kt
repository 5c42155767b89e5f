/*
 * Draws a full-width line in one fixed background color.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * One-pixel line between groups of settings rows.
 */
class DividerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        setBackgroundColor(0x1F000000)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is replaced by EXACTLY 1 px whatever the parent asks. The width spec
        // passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))
    }
}
