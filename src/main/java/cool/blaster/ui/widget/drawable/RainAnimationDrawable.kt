/*
 * Animates a set of drawables falling across the bounds like rain. setup() creates one RainItem
 * per drawable and one 0-to-1 animator per item, with staggered start delays, and all the
 * animators play together in one AnimatorSet. Each animator pushes its progress into its item's x
 * and y, and draw() paints every item at that position and scale. start() runs the set plus a
 * frame loop that keeps invalidating. startAwait() suspends until the set ends or is cancelled,
 * and stop() cancels the set and drops the items.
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
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation
import cool.ToggleControl
import cool.blaster.util.rangeFloat
import cool.blaster.util.rangeInt
import kotlinx.coroutines.CompletableDeferred
import kotlin.random.Random

class RainAnimationDrawable(
    private val speedFactor: Float = 1f,
    private val intensityFactor: Float = 10f
) : Drawable(), Animatable {

    /**
     * These items are shared by setup, draw, updateSize and stop. stop() empties the list, so
     * nothing is drawn until setup adds items again.
     */
    private val items = ArrayList<RainItem>()

    private val updater = java.lang.Runnable {
        update()
    }

    private val animatorSet = AnimatorSet()

    override fun isRunning() = animatorSet.isRunning

    override fun draw(canvas: Canvas) {
        items.forEach {
            // Each item is scaled about its own top-left corner after being moved into place.
            canvas.withTranslation(it.x, it.y) {
                withScale(it.scale, it.scale) {
                    it.drawable.draw(this)
                }
            }
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity() = PixelFormat.UNKNOWN

    val totalDuration: Long
        get() = animatorSet.childAnimations.last().let { it.startDelay + it.duration }

    fun setup(drawable: Drawable, count: Int) {
        val drawables = mutableListOf<Drawable>()
        // The same Drawable instance is added count times, so every item shares one drawable and
        // one set of bounds.
        repeat(count) {
            drawables.add(drawable)
        }
        setup(drawables)
    }

    fun setup(drawables: List<Drawable>) {
        val animators = ArrayList<Animator>(drawables.size)
        drawables.forEachIndexed { index, drawable ->
            val rainItem = RainItem(drawable).apply {
                items.add(this)
            }

            // Items are spaced by the item duration divided by intensity and speed. For example,
            // index 4 with intensity 10 and speed 1 gives 3000 × 4 / 10 = 1200 ms, which is then
            // jittered by the item's randomFactor.
            val startDelay = ((RAIN_ITEM_DURATION * index).toFloat() / intensityFactor) / speedFactor
            val animator =
                generateItemAnimator(rainItem)
                    .apply {
                        this.startDelay = (startDelay * rangeFloat(0.9f, 1.1f, rainItem.randomFactor)).toLong()
                        duration = (RAIN_ITEM_DURATION.toFloat() / speedFactor).toLong()
                    }

            animators.add(animator)
        }

        // Sizes the new items right away, in case the bounds were already set before setup ran.
        updateSize()
        animatorSet.playTogether(animators)
    }

    suspend fun startAwait() {
        val deferred = CompletableDeferred<Unit>()

        // Separate end and cancel listeners both complete the deferred. complete() has no further
        // effect once it has run, so receiving both callbacks is harmless.
        val endListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                deferred.complete(Unit)
            }

            override fun onAnimationCancel(animation: Animator) {
            }
        }
        animatorSet.addListener(endListener)

        val cancelListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
                deferred.complete(Unit)
            }
        }
        animatorSet.addListener(cancelListener)

        // The finally block removes both listeners even if the awaiting coroutine is cancelled, so
        // they never pile up on the shared set.
        try {
            start()

            deferred.await()
        } finally {
            animatorSet.removeListener(endListener)
            animatorSet.removeListener(cancelListener)
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        updateSize()
    }

    override fun start() {
        if (!isRunning) {
            // Items whose drawable animates itself are started as well, unless
            // ToggleControl.isGovnoDevice is set or the drawable is already running.
            items.forEach {
                (it.drawable as? Animatable)?.let { animatable ->
                    if (!ToggleControl.isGovnoDevice && !animatable.isRunning) animatable.start()
                }
            }

            animatorSet.start()

            update()
        }
    }

    /**
     * Unscheduling first stops the frame loop, which otherwise reposts itself on every tick.
     */
    override fun stop() {
        if (isRunning) {
            unscheduleSelf(updater)

            animatorSet.cancel()

            items.clear()
        }
    }

    private fun updateSize() {
        // The item side is 15% of the width. A 1080 px wide bound gives 162 px squares.
        val size = (bounds.width() * RAIN_ITEM_WIDTH_PERCENT).toInt()
        items.forEach {
            it.drawable.setBounds(0, 0, size, size)
        }
    }

    private fun generateItemAnimator(item: RainItem) = ValueAnimator().apply {
        setFloatValues(0f, 1f)
        addUpdateListener {
            item.applyProgress(it.animatedValue as Float)
        }
    }

    /**
     * The loop reschedules unconditionally. Only stop() removes the pending callback.
     */
    private fun update() {
        scheduleSelf(updater, SystemClock.uptimeMillis() + FRAME_RATE)

        invalidateSelf()
    }

    inner class RainItem(val drawable: Drawable) {
        /**
         * Random.nextInt excludes its upper bound, so the factor ranges from 0.01 to 0.99 in steps
         * of 0.01.
         */
        val randomFactor = Random.nextInt(1, 100) / 100f

        val scale = rangeFloat(0.7f, 1.5f, randomFactor)

        /**
         * Items start one and a half scaled heights above the top, so they enter from off screen.
         */
        private val yOffset = drawable.intrinsicHeight * 1.5f * scale
        var y = -yOffset
            private set

        var x = 0f
            private set

        /**
         * The start and end positions are recomputed from the current bounds on every read, so
         * they follow any size change.
         */
        private val startX get() = rangeInt(-100, bounds.right - 100, randomFactor)

        private val endX get() = rangeInt(startX, startX + 200, randomFactor)

        fun applyProgress(progress: Float) {
            x = startX.toFloat() + (endX - startX) * progress
            // y moves linearly from -yOffset to bounds.bottom. For example, with a bottom of 2000
            // and a yOffset of 150, progress 0.5 gives 2150 × 0.5 − 150 = 925.
            y = (bounds.bottom.toFloat() + yOffset) * progress - yOffset
        }
    }

    companion object {
        private const val RAIN_ITEM_DURATION = 3000L
        private const val RAIN_ITEM_WIDTH_PERCENT = 0.15F
        private const val FRAME_RATE = 8
    }
}
