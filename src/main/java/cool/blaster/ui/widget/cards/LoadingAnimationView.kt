/*
 * Draws a thin white line that grows outward from the center and fades as it grows, repeating
 * until stopped. start schedules the first run after 100ms. Each 600ms cycle ends by resetting
 * progress and, unless cancelProgress is set, posting the next run 100ms later. stop waits 350ms,
 * so a start within that window cancels the pending stop and the animation carries on. Detaching
 * from the window stops it at once.
 */
package cool.blaster.ui.widget.cards

import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import cool.blaster.app.AnimationController
import cool.blaster.util.cancel
import cool.blaster.util.dpF

private const val STOP_ANIMATION_DELAY = 350L

class LoadingAnimationView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val heightLine = dpF(1.2f)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = heightLine
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private var progress = 0f
    private var animatorSet: AnimatorSet? = null

    private val stopRunnable = Runnable { stopInternal() }
    private var isAnimRunning = false

    private fun setProgress(v: Float) {
        progress = v
        // The line fades as it widens, so at progress 1 it is fully transparent.
        alpha = 1f - progress
        postInvalidate()
    }

    override fun hasOverlappingRendering(): Boolean = false

    override fun onDraw(canvas: Canvas) {
        if (progress > 0f) {
            // Half the width is the center point. With a width of 200, sw is 100, and progress 0.5
            // draws the line from 50 to 150.
            val sw = measuredWidth / 2f
            canvas.drawRect(sw - sw * progress, 0f, sw + sw * progress, heightLine, linePaint)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(stopRunnable)
        stopInternal()
        super.onDetachedFromWindow()
    }

    /**
     * The width takes the full size offered; the height is forced to the line thickness, truncated
     * to whole pixels.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(heightLine.toInt(), MeasureSpec.EXACTLY)
        )
    }

    @SuppressLint("AnimatorKeep")
    fun start() {
        // Calling start while running only drops a pending stop; the current cycle is not
        // restarted.
        if (isAnimRunning) {
            removeCallbacks(stopRunnable)
            return
        }

        animatorSet?.cancel()
        animatorSet = null

        removeCallbacks(stopRunnable)
        removeCallbacks(animationRunnable)
        animationRunnable = null

        setProgress(0.0f)
        cancelProgress = false

        animationRunnable = Runnable { runAnimation() }
        isAnimRunning = true
        postDelayed(animationRunnable, 100)
    }

    /**
     * Deferred, so a quick stop-then-start does not flicker the view out and back in.
     */
    fun stop() {
        removeCallbacks(stopRunnable)
        postDelayed(stopRunnable, STOP_ANIMATION_DELAY)
    }

    private fun stopInternal() {
        if (!isAnimRunning) {
            return
        }
        // Hidden here; runAnimation makes it visible again on the next start.
        visibility = GONE
        cancelProgress = true
        removeCallbacks(animationRunnable)
        animatorSet?.cancel()
        animatorSet = null
        animationRunnable = null
        isAnimRunning = false
    }

    // animation runnable that executing endless progress bar animation
    private var animationRunnable: Runnable? = null

    // flag which stopping animation runnable when is true
    private var cancelProgress = false

    private fun runAnimation() {
        visibility = VISIBLE
        cancelProgress = false

        animationRunnable?.let { cancel(it) }
        animatorSet?.cancel()

        animatorSet = AnimationController.newInstance().progress(object : AnimationController.ProgressAnimation {
            override var animationProgress: Float
                get() = progress
                set(v) = setProgress(v)
        }).setDuration(600).start {
            // Progress is reset at the end of every cycle, so a cancelled animation leaves no line
            // drawn.
            setProgress(0f)
            if (cancelProgress) return@start
            // Checks cancelProgress again, because a stop can land during the 100ms gap;
            // stopInternal also removes this runnable.
            animationRunnable = Runnable {
                if (!cancelProgress) {
                    runAnimation()
                }
            }
            postDelayed(animationRunnable, 100)
        }
    }
}
