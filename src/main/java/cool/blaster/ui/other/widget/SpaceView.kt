/*
 * The view's height is forced to exactly 8dp on every measure, whatever the parent requests. Its
 * width comes from the parent's spec, and its background is set once in init.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import cool.blaster.util.dp

/**
 * White 8dp gap above and below a group of settings rows.
 */
class SpaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        setBackgroundColor(Color.WHITE)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(8), MeasureSpec.EXACTLY))
    }
}
