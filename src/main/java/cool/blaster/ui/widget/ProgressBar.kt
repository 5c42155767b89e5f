/*
 * Draws an arc whose mode is chosen in onDraw by type. Type 1 draws a clockwise arc from twelve
 * o'clock sized by progress. Any other type, while animating is true, draws a rotating 270 degree
 * arc and asks for another frame, so it keeps redrawing itself until stopAnimation clears
 * animating. setProgress and setProgressAnimation share progressAnimator and cancel each other's
 * runs, so the latest call decides the shown progress.
 */
package cool.blaster.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import cool.blaster.util.dpF

/**
 * Round progress drawn as an arc: type 1 shows the set progress, type 2 spins until
 * stopAnimation().
 */
open class ProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var type = 2
        set(value) {
            field = value
            invalidate()
        }

    private var progress = 0f
    private var animating = true
    /**
     * This is the zero point of the spin angle; resetAnimation moves it to now, so the spin
     * restarts from the top.
     */
    private var startTime = SystemClock.uptimeMillis()
    private var progressAnimator: ValueAnimator? = null
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dpF(2)
        color = Color.WHITE
    }

    fun setProgressType(type: Int) {
        this.type = type
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * Sets the stroke width in pixels.
     */
    fun setSize(size: Int) {
        paint.strokeWidth = size.toFloat()
        invalidate()
    }

    fun setProgress(value: Float) {
        progressAnimator?.cancel()
        // Out-of-range input is clamped: 1.3 draws a full circle and -0.2 draws nothing.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * Moves the shown progress to [value] over 200ms.
     */
    fun setProgressAnimation(value: Float) {
        progressAnimator?.cancel()
        // The animation starts from the progress shown right now, so a call made mid-animation
        // continues from the in-between value.
        progressAnimator = ValueAnimator.ofFloat(progress, value.coerceIn(0f, 1f)).apply {
            duration = 200
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun resetAnimation() {
        animating = true
        startTime = SystemClock.uptimeMillis()
        invalidate()
    }

    fun stopAnimation() {
        animating = false
        // Any progress animation also halts here, so a type 1 arc freezes at whatever value it had
        // reached.
        progressAnimator?.cancel()
        invalidate()
    }

    override fun onDetachedFromWindow() {
        progressAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // view; a 2dp stroke is inset 1dp on each side.
        val inset = paint.strokeWidth / 2
        rect.set(inset, inset, width - inset, height - inset)
        if (type == 1) {
            canvas.drawArc(rect, -90f, 360f * progress, false, paint)
        } else if (animating) {
            // One turn a second, with a 270 degree arc.
            val angle = (SystemClock.uptimeMillis() - startTime) % 1000 * 0.36f
            canvas.drawArc(rect, angle - 90f, 270f, false, paint)
            // The loop lasts only while this branch runs; once animating is false or type becomes
            // 1, no further frame is requested.
            postInvalidateOnAnimation()
        }
    }
}
