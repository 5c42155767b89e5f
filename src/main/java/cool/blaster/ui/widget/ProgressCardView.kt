/*
 * Draws a thin track split into equal slots, one per card, with one slot highlighted at a
 * fractional position and a fill inside that slot that grows from left to right. Callers set the
 * slot count with setCount, move the highlight with updateCardPosition and start the fill with
 * startProgressAnimation. Both animators write the shared index and progress fields and redraw on
 * every frame. The fill calls animationFinal when it ends, unless cancelAnimation or a cancel of
 * that animator happened first.
 */
package cool.blaster.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import cool.blaster.R
import cool.blaster.util.dpF
import cool.blaster.util.getColor

class ProgressCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var cardsCount: Int = 0
    internal var index: Float = 0f
    var progress = 0f
    var animationFinal: (() -> Unit)? = null
    internal var progressAnimator: ValueAnimator? = null
    internal var translateAnimator: ValueAnimator? = null
    internal var isCanceled = false

    private fun setCardsCount(count: Int) {
        cardsCount = count
        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // Each slot is an equal share of the measured width; for example, 300 px across 3 cards
        // gives slots 100 px wide.
        val itemWidth = measuredWidth.toFloat() / cardsCount

        val trackBgRect = RectF(0f, 0f, measuredWidth.toFloat(), progressHeight)

        canvas.apply {

            val trackBgRadius = progressRadius
            canvas.apply {
                // The same rounded track is painted twice, first with trackBgPaint and then with
                // trackBgPaintBlack, so the second colour is layered over the first.
                drawRoundRect(
                    trackBgRect,
                    trackBgRadius,
                    trackBgRadius,
                    trackBgPaint
                )
                drawRoundRect(
                    trackBgRect,
                    trackBgRadius,
                    trackBgRadius,
                    trackBgPaintBlack
                )
            }

            // The slot's left edge is clamped to the track start; with index 1.5 and 100 px slots,
            // the highlight spans 150 to 250 px.
            val left = Math.max(trackBgRect.left, index * itemWidth)
            val itemBgRect = RectF(left, trackBgRect.top, left + itemWidth, trackBgRect.bottom)
            drawRoundRect(itemBgRect, trackBgRadius, trackBgRadius, itemBgPaint)

            // The fill starts at the unclamped slot edge and grows by progress times a slot width;
            // at index 1 with progress 0.4, it covers 100 to 140 px.
            val left2 = index * itemWidth
            val progressRect =
                RectF(left2, trackBgRect.top, left2 + itemWidth * progress, trackBgRect.bottom)
            drawRoundRect(progressRect, trackBgRadius, trackBgRadius, itemProgressPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken exactly from the parent's size, and the height is always forced to
        // progressHeight, whatever the layout asks.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(progressHeight.toInt(), MeasureSpec.EXACTLY)
        )
    }

    override fun hasOverlappingRendering(): Boolean = false

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressAnimator?.cancel()
        translateAnimator?.cancel()
    }

    fun setCount(count: Int) {
        setCardsCount(count)
    }

    fun updateCardPosition(index: Float) {
        // When the target equals the current index, the view only redraws and starts no animation.
        if (this.index == index) {
            this.index = index
            invalidate()
            return
        }

        translateAnimator?.cancel()

        // The animator is built in a posted runnable, so the existing animator is cancelled again
        // inside it in case another move started in the meantime.
        post {
            translateAnimator?.cancel()
            // The animation starts from the current index, so a new move continues from wherever
            // the slot is drawn, even in the middle of a previous move.
            translateAnimator = ValueAnimator.ofFloat(this.index, index).apply {
                duration = TRANSLATE_ANIMATION_DURATION
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener {
                    this@ProgressCardView.index = it.animatedValue as Float
                    invalidate()
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        this@ProgressCardView.index = index
                        translateAnimator = null
                        translateAnimator?.removeListener(this)
                    }

                    // A cancelled move still leaves index at its target, including when
                    // cancelAnimation stops it.
                    override fun onAnimationCancel(animation: Animator?) {
                        this@ProgressCardView.index = index
                        translateAnimator?.removeListener(this)
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                })
            }
            translateAnimator?.start()
        }
    }

    fun startProgressAnimation(duration: Long) {
        progressAnimator?.cancel()
        isCanceled = false
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The fill gets the given duration minus the slot-move time; for example, 3000 ms
            // gives a 2850 ms fill.
            this.duration = duration - TRANSLATE_ANIMATION_DURATION
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                // This flag is per animator. ValueAnimator.cancel reports cancel before end, so
                // onAnimationEnd sees the flag and skips animationFinal.
                private var cancelled = false

                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    progressAnimator = null
                    progressAnimator?.removeListener(this)
                    // The check runs on a later pass of the UI queue, so a cancelAnimation call
                    // made in between still suppresses animationFinal.
                    post {
                        if (!isCanceled && !cancelled) animationFinal?.invoke()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                    cancelled = true
                    progressAnimator?.removeListener(this)
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }

            })
        }
        progressAnimator?.start()
    }

    /**
     * Cancel runs the listeners before they are removed, so a running move still snaps to its
     * target. The fill resets to empty, but index keeps its value.
     */
    fun cancelAnimation() {
        isCanceled = true
        progressAnimator?.cancel()
        progressAnimator?.removeAllUpdateListeners()
        progressAnimator?.removeAllListeners()
        progressAnimator = null

        translateAnimator?.cancel()
        translateAnimator = null

        progress = 0f
        invalidate()
    }

    /**
     * Reuses the current progress animator with a new duration and an extra update listener; it
     * does nothing when no animator exists.
     */
    private fun runAnim(duration: Long) {
        progressAnimator?.apply {
            this.duration = duration
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }


    companion object {
        /**
         * This is the slot-move time, and it is also subtracted from each fill's duration.
         */
        @Suppress("UNUSED") const val TRANSLATE_ANIMATION_DURATION = 150L
        /**
         * The paints and sizes live in the companion object, so every instance shares them; a 1 dp
         * radius on a 2 dp track makes fully round ends.
         */
        private val progressHeight = dpF(2f)
        private val progressRadius = dpF(1)

        private val trackBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getColor(R.color.white05)
        }

        private val trackBgPaintBlack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getColor(R.color.black15)
        }

        private val itemBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getColor(R.color.white50)
        }

        private val itemProgressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getColor(R.color.white)
        }
    }
}
