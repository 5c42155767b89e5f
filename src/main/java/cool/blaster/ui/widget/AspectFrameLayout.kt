/*
 * Forces its height to a fixed multiple of the width it is given, ignoring the parent's height
 * constraint.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class AspectFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Height always follows the width at a fixed ratio.
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Both specs are EXACTLY; e.g. width 500 gives 500 × 1.441 = 720.5, truncated to 720.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((width * 1.441f).toInt(), MeasureSpec.EXACTLY)
        )
    }
}
