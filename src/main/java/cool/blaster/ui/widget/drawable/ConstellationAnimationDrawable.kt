/*
 * Draws a wrapped drawable as a pulsing centre copy plus eight smaller copies that fly out, orbit
 * twice and fly back, all driven by one AnimatorSet. The animators built in centerAnimator and
 * aroundAnimator write centerScale and each AroundItem's angle, radius and scale on every update,
 * and draw reads those fields to place and scale the copies. While running, a self-scheduled
 * updater invalidates the drawable about every 8 ms so the changing fields get repainted. Every
 * duration and delay is divided by speedFactor, and startAwait lets a coroutine suspend until the
 * set ends or is cancelled.
 */
package cool.blaster.ui.widget.drawable

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnEnd
import androidx.core.graphics.withScale
import cool.ToggleControl
import cool.blaster.app.AnimationController
import kotlinx.coroutines.CompletableDeferred
import kotlin.math.cos
import kotlin.math.sin

class ConstellationAnimationDrawable(private val drawable: Drawable, private val speedFactor: Float) : Drawable(), Animatable {
    companion object {
        /**
         * Used as a delay in milliseconds between redraws, not as frames per second.
         */
        private const val FRAME_RATE = 8

        private const val CENTER_ITEM_SIZE_PERCENT_OF_WIDTH = 0.4f
        private const val CENTER_ITEM_FADE_IN_DURATION = 200L
        private const val CENTER_ITEM_FADE_OUT_DURATION = 200L

        private const val AROUND_ITEM_ROTATE_COUNT = 2f
        private const val AROUND_ITEM_RADIUS_PERCENT_OF_WIDTH = 0.4f
        private const val AROUND_ITEM_FADE_IN_DURATION = 300L
        private const val AROUND_ITEM_FADE_IN_OFFSET = 100L
        private const val AROUND_ITEM_FADE_OUT_DURATION = 300L
        private const val AROUND_ITEM_FADE_OUT_OFFSET = 100L
        private const val AROUND_ITEM_DURATION = 4000L
        private const val AROUND_ITEM_SIZE_PERCENT_OF_WIDTH = 0.2f

        private const val HEART_BEAT_PULSE_REPEAT_COUNT = 7
        private const val HEART_BEAT_PULSE_DURATION = 500L
        private const val HEART_BEAT_PULSE_SCALE_FROM = 1f
        private const val HEART_BEAT_PULSE_SCALE_TO = 1.2f

        private const val AROUND_ITEM_COUNT = 8
    }

    private val animatorSet = AnimatorSet()

    /**
     * Mutable per-item state written by the around animators and read back in draw.
     */
    data class AroundItem(var angle: Float = 0f, var radius: Float = 0f, var scale: Float = 0f)

    private var centerScale = 0f
    /**
     * Filled with exactly AROUND_ITEM_COUNT items in init; the index of each item is captured by
     * its animators.
     */
    internal val aroundItems = ArrayList<AroundItem>(AROUND_ITEM_COUNT)
    /**
     * Read by the radius listeners on every frame, so a bounds change mid-animation moves the
     * items to the new radius at once.
     */
    internal var maxRadius = 0f

    /**
     * Fixed at 4500 ms scaled by speed, e.g. speedFactor 2 gives 2250 ms.
     */
    val totalDuration: Long

    init {
        // The items must exist before aroundAnimator runs, since it maps over aroundItems to build
        // one animator set per item.
        for (i in 0 until AROUND_ITEM_COUNT) {
            aroundItems.add(AroundItem())
        }

        totalDuration = (4500L / speedFactor).toLong()

        animatorSet.playTogether(centerAnimator(), aroundAnimator())
    }

    override fun start() {
        if (!isRunning) {
            if (drawable is Animatable) {
                // When ToggleControl.isGovnoDevice is true the wrapped drawable's own animation is
                // stopped, otherwise it is started.
                if (ToggleControl.isGovnoDevice) {
                    (drawable as Animatable).stop()
                } else {
                    (drawable as Animatable).start()
                }
            }
            animatorSet.start()
            // Kicks off the redraw loop; update reschedules itself until stop unschedules it.
            update()
        }
    }

    override fun stop() {
        if (isRunning) {
            unscheduleSelf(updater)
            animatorSet.cancel()
        }
    }

    override fun draw(canvas: Canvas) {
        // centerScale is 0.4 at rest, so the centre copy is drawn at 40% of its width-sized
        // bounds.
        val centerSize = centerScale
        canvas.withScale(centerSize, centerSize, bounds.centerX().toFloat(), bounds.centerY().toFloat()) {
            // The wrapped drawable's bounds sit at the origin, so this shifts its centre onto this
            // drawable's centre before drawing.
            canvas.translate(
                    (bounds.centerX() - drawable.bounds.centerX()).toFloat(),
                    (bounds.centerY() - drawable.bounds.centerY()).toFloat()
            )
            drawable.draw(canvas)
        }

        aroundItems.forEach { item ->
            val (angle, radius, scale) = item
            // Polar to screen position: angle 90 with radius 40 puts the item 40 px below the
            // centre.
            val x = (radius * cos(Math.toRadians(angle.toDouble())) + bounds.centerX()).toFloat()
            val y = (radius * sin(Math.toRadians(angle.toDouble())) + bounds.centerY()).toFloat()
            canvas.withScale(scale, scale, x, y) {
                canvas.translate(
                        x - drawable.bounds.centerX(),
                        y - drawable.bounds.centerY()
                )
                drawable.draw(canvas)
            }
        }
    }

    suspend fun startAwait() {
        val r = CompletableDeferred<Unit>()

        // Listeners are added before start so that an immediate end or cancel still completes the
        // deferred; complete is ignored after the first call, so cancel followed by end is
        // harmless.
        val endListener = animatorSet.doOnEnd { r.complete(Unit) }
        val cancelListener = animatorSet.doOnCancel { r.complete(Unit) }

        start()

        try {
            r.await()
        } finally {
            animatorSet.removeListener(endListener)
            animatorSet.removeListener(cancelListener)
        }
    }

    override fun isRunning(): Boolean {
        return animatorSet.isRunning
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    private val updater = Runnable {
        update()
    }

    private fun update() {
        // Posts the next update 8 ms ahead and repaints now.
        scheduleSelf(updater, SystemClock.uptimeMillis() + FRAME_RATE)
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        maxRadius = bounds.width() * AROUND_ITEM_RADIUS_PERCENT_OF_WIDTH

        // resize drawable
        drawable.setBounds(0, 0, bounds.width(), bounds.width())
    }

    private fun centerAnimator(): Animator {
        // in
        val centerInAnimator = ValueAnimator.ofFloat(0f, 1f)
        centerInAnimator.addUpdateListener { animation ->
            centerScale = (animation.animatedValue as Float) * CENTER_ITEM_SIZE_PERCENT_OF_WIDTH
        }
        centerInAnimator.interpolator = AnimationController.easeInOutQuad
        centerInAnimator.duration = (CENTER_ITEM_FADE_IN_DURATION / speedFactor).toLong()

        // heart beat
        val heartBeatAnimator = ValueAnimator.ofFloat(0f, 1f)
        heartBeatAnimator.addUpdateListener { animation ->
            centerScale = ((animation.animatedValue as Float) * (HEART_BEAT_PULSE_SCALE_TO - HEART_BEAT_PULSE_SCALE_FROM)
                    + HEART_BEAT_PULSE_SCALE_FROM) * CENTER_ITEM_SIZE_PERCENT_OF_WIDTH
        }
        heartBeatAnimator.interpolator = AnimationController.easeInOutQuad
        heartBeatAnimator.duration = (HEART_BEAT_PULSE_DURATION / speedFactor).toLong()
        // Seven repeats in REVERSE mode give eight passes, ending back at the 1.0 pulse scale
        // (0.4) where the out animator starts, so the size does not jump.
        heartBeatAnimator.repeatCount = HEART_BEAT_PULSE_REPEAT_COUNT
        heartBeatAnimator.repeatMode = ValueAnimator.REVERSE

        // out
        val centerOutAnimator = ValueAnimator.ofFloat(1f, 0f)
        centerOutAnimator.addUpdateListener { animation ->
            centerScale = animation.animatedValue as Float * CENTER_ITEM_SIZE_PERCENT_OF_WIDTH
        }
        centerOutAnimator.interpolator = AnimationController.easeInOutQuad
        centerOutAnimator.duration = (CENTER_ITEM_FADE_OUT_DURATION / speedFactor).toLong()

        val centerAnimator = AnimatorSet()
        centerAnimator.playSequentially(centerInAnimator, heartBeatAnimator, centerOutAnimator)

        return centerAnimator
    }

    private fun aroundAnimator(): Animator {
        // Integer spacing between items: 360 / 8 = 45 degrees.
        val t = 360 / (aroundItems.size)

        val aroundAnimator = aroundItems.mapIndexed { index, _ ->
            // in
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.addUpdateListener { animation ->
                aroundItems[index].radius = maxRadius * (animation.animatedValue as Float)
                aroundItems[index].scale = (animation.animatedValue as Float) * AROUND_ITEM_SIZE_PERCENT_OF_WIDTH
            }
            animator.interpolator = AnimationController.easeInOutQuad
            // Stagger the fly-out: at speed 1 item 0 waits 100 ms and item 7 waits 800 ms.
            animator.startDelay = (AROUND_ITEM_FADE_IN_OFFSET * (index + 1) / speedFactor).toLong()
            animator.duration = (AROUND_ITEM_FADE_IN_DURATION / speedFactor).toLong()

            // rotate
            val rotateAnimator = ValueAnimator.ofFloat(0f, 1f)
            rotateAnimator.addUpdateListener { animation ->
                val f = animation.animatedValue as Float
                // Base slot plus two full turns over the run, e.g. index 3 at f 0.25 gives (135 +
                // 180) % 360 = 315 degrees.
                aroundItems[index].angle = (t * index + f * AROUND_ITEM_ROTATE_COUNT * 360f) % 360f
            }
            rotateAnimator.duration = (AROUND_ITEM_DURATION / speedFactor).toLong()

            // out
            val animator2 = ValueAnimator.ofFloat(1f, 0f)
            animator2.addUpdateListener { animation ->
                aroundItems[index].radius = maxRadius * (animation.animatedValue as Float)
                aroundItems[index].scale = (animation.animatedValue as Float) * AROUND_ITEM_SIZE_PERCENT_OF_WIDTH
            }
            animator2.interpolator = AnimationController.easeInOutQuad
            // At speed 1 item 0 starts returning after 4000 - 1 = 3999 ms and item 2 after 4000 -
            // 201 = 3799 ms.
            animator2.startDelay = ((AROUND_ITEM_DURATION - (AROUND_ITEM_FADE_OUT_OFFSET * index + 1)) / speedFactor).toLong()
            animator2.duration = (AROUND_ITEM_FADE_OUT_DURATION / speedFactor).toLong()

            val set = AnimatorSet()
            // In, rotate and out run in parallel, with the start delays keeping the in and out
            // phases at the ends of the rotation.
            set.playTogether(rotateAnimator, animator, animator2)

            set
        }

        val set = AnimatorSet()
        set.playTogether(aroundAnimator)
        return set
    }
}
