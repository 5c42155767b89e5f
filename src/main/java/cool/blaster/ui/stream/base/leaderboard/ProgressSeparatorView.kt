/*
 * Draws a horizontal progress bar. The whole view is filled with the background colour. A
 * left-to-right gradient is then drawn across fillPercent of the measured width. Setting
 * fillPercent clamps the value and calls invalidate, so the next draw picks it up.
 */
package cool.blaster.ui.stream.base.leaderboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.drawable.updateBounds
import cool.blaster.R
import cool.blaster.util.getColor
import kotlin.math.max

class ProgressSeparatorView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, set, defStyleAttr) {

    private val gradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(
            getColor(R.color.leaderboard_progress_start),
            getColor(R.color.leaderboard_progress_end)
        )
    )

    var fillPercent: Float = 0.005F
        set(value) {
            // The 0.005 floor keeps a thin sliver visible when the value is zero or negative.
            // There is no upper cap.
            field = max(0.005F, value)
            invalidate()
        }

    init {
        if (isInEditMode) {
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(getColor(R.color.black_hz))
        // With a width of 400 and a fill of 0.25, the right bound is 100. Left and top keep their
        // earlier values, which start at zero.
        gradientDrawable.updateBounds(right = (measuredWidth * fillPercent).toInt(), bottom = measuredHeight)
        gradientDrawable.draw(canvas)
    }
}
