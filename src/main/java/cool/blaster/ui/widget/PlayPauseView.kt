/*
 * Animates a filled circle with a white sign between play and pause. visiblePlay and visiblePause
 * both go through switchTo, which either fades pauseFraction over 150 ms or sets it at once. On
 * every draw, onDraw reads pauseFraction: the triangle gets the inverse alpha and the two bars get
 * the direct alpha, so halfway through a fade both signs show at half strength. The circle takes
 * color fresh on each draw, so the color setter only needs to invalidate.
 */
package cool.blaster.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A filled circle in [color] with a white play or pause sign; switching cross-fades the signs.
 */
class PlayPauseView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var color = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 0 shows play, 1 shows pause.
     */
    private var pauseFraction = 0f
    private var animator: ValueAnimator? = null
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val signPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    fun visiblePlay(animated: Boolean) = switchTo(0f, animated)

    fun visiblePause(animated: Boolean) = switchTo(1f, animated)

    private fun switchTo(target: Float, animated: Boolean) {
        // A new request replaces any fade still running; without this cancel, the old animator's
        // updates would keep overwriting pauseFraction.
        animator?.cancel()
        // While detached, or when the value is already at target, it jumps straight there; for
        // example, visiblePause(true) on a detached view just sets 1.
        if (animated && isAttachedToWindow && pauseFraction != target) {
            // The fade starts from the current fraction, so reversing at 0.4 goes back from 0.4
            // instead of jumping to an end.
            animator = ValueAnimator.ofFloat(pauseFraction, target).apply {
                duration = 150
                addUpdateListener {
                    pauseFraction = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            pauseFraction = target
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius comes from the shorter side so the circle fits: a 100x80 view gives r = 40
        // and a sign half-size s = 16.
        val r = minOf(width, height) / 2f
        circlePaint.color = color
        canvas.drawCircle(cx, cy, r, circlePaint)

        val s = r * 0.4f
        // At fraction 0.5 the triangle gets alpha 127 and, below, the bars get 127 too.
        signPaint.alpha = ((1 - pauseFraction) * 255).toInt()
        path.reset()
        path.moveTo(cx - s * 0.7f, cy - s)
        path.lineTo(cx + s, cy)
        path.lineTo(cx - s * 0.7f, cy + s)
        path.close()
        canvas.drawPath(path, signPaint)

        signPaint.alpha = (pauseFraction * 255).toInt()
        val bar = s * 0.6f
        canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.8f + bar, cy + s, signPaint)
        canvas.drawRect(cx + s * 0.8f - bar, cy - s, cx + s * 0.8f, cy + s, signPaint)
    }
}
