/*
 * Wraps another drawable and draws it scaled, so that it grows in at the start of a fixed duration
 * and shrinks out at its end. Two value animators, played together in one AnimatorSet, both write
 * the shared scale field: the first starts at once, and the second waits until one phase length
 * remains. start() launches the set together with a frame loop that keeps invalidating while the
 * set runs, and draw() reads scale on each frame.
 */
package cool.blaster.ui.widget.drawable

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.Gravity
import androidx.core.graphics.withScale
import cool.blaster.util.rangeFloat

class FadeScaleAnimationDrawable(
    private val drawable: Drawable,
    val duration: Long,
    private val speedFactor: Float,
    private val scaleGravity: Int,
    private val fromScale: Float = 0f,
    private val toScale: Float = 1f
) : Drawable(), Animatable {

    private val animatorSet = AnimatorSet()

    private var scale = 0f

    init {
        val fadeIn = ValueAnimator.ofFloat(0f, 1f).apply {
            // Each phase lasts the 300 ms base divided by speedFactor. For example, a speed of 1.5
            // gives 200 ms.
            this.duration = (FADE_IN_OUT_DURATION / this@FadeScaleAnimationDrawable.speedFactor).toLong()
            addUpdateListener {
                scale = rangeFloat(fromScale, toScale, it.animatedValue as Float)
            }
        }
        val fadeOut = ValueAnimator.ofFloat(1f, 0f).apply {
            // The delay makes the fade-out end exactly at duration. With duration 2000 and speed
            // 1.5, it waits 1800 ms and then runs for 200 ms.
            startDelay = this@FadeScaleAnimationDrawable.duration -
                (FADE_IN_OUT_DURATION / this@FadeScaleAnimationDrawable.speedFactor).toLong()
            this.duration = (FADE_IN_OUT_DURATION / this@FadeScaleAnimationDrawable.speedFactor).toLong()
            addUpdateListener {
                scale = rangeFloat(fromScale, toScale, it.animatedValue as Float)
            }
        }

        // Between the two phases neither animator updates, so scale keeps the last value the
        // fade-in wrote.
        animatorSet.playTogether(fadeIn, fadeOut)
    }

    override fun isRunning() = animatorSet.isRunning

    /**
     * An inner drawable that animates itself is started too, so its own frames advance while it is
     * being scaled.
     */
    override fun start() {
        (drawable as? Animatable)?.start()

        animatorSet.start()

        update()
    }

    override fun stop() {
        animatorSet.cancel()

        update()
    }

    /**
     * Frame loop: while the set runs, it posts updater FRAME_RATE ms ahead and redraws. Once the
     * set has stopped, the pending callback is removed, which ends the loop.
     */
    private fun update() {
        if (isRunning) {
            scheduleSelf(updater, SystemClock.uptimeMillis() + FRAME_RATE)

            invalidateSelf()
        } else {
            unscheduleSelf(updater)
        }
    }

    private val updater = Runnable {
        update()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        // The inner drawable is made square, with the width of these bounds as its side.
        drawable.setBounds(0, 0, bounds.width(), bounds.width())
    }

    override fun draw(canvas: Canvas) {
        // Bottom gravity pivots at the bottom edge and lines the inner drawable's bottom up with
        // it, so the drawable grows upward. Any other gravity pivots at the vertical centre and
        // centres the drawable.
        if (scaleGravity == Gravity.BOTTOM) {
            canvas.withScale(
                scale, scale,
                drawable.bounds.centerX().toFloat(),
                bounds.height().toFloat()
            ) {
                translate(
                    bounds.centerX().toFloat() - drawable.bounds.centerX().toFloat(),
                    bounds.height().toFloat() - drawable.bounds.height().toFloat()
                )
                drawable.draw(canvas)
            }
        } else {
            canvas.withScale(
                scale, scale,
                drawable.bounds.centerX().toFloat(),
                bounds.centerY().toFloat()
            ) {
                translate(
                    bounds.centerX().toFloat() - drawable.bounds.centerX().toFloat(),
                    bounds.centerY().toFloat() - drawable.bounds.centerY().toFloat()
                )
                drawable.draw(canvas)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity() = PixelFormat.UNKNOWN

    companion object {
        private const val FADE_IN_OUT_DURATION = 300L
        private const val FRAME_RATE = 8
    }
}
