/*
 * Draws a thin rounded progress bar whose filled width follows the recorded duration of either the
 * interview or the multipart video, with a divider at each part boundary. setVideoPartsController
 * picks the source and the duration that maps to full width. onDraw reads the current durations
 * from the controllers on every pass. startProgressAnimation runs a ValueAnimator only to keep
 * invalidating while recording, and stopProgressAnimation cancels it and redraws once. onMeasure
 * fixes the height to the bar height.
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
import cool.blaster.R
import cool.blaster.app.CreateCardController
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.logd
import kotlin.math.abs

class InterviewProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Sizes and paints live in the companion, so every instance of the view shares them.
     */
    companion object {
        private val backgroundHeight = dpF(8f)
        private val backgroundRadius = dpF(4f)
        private val progressRadius = dpF(3f)

        private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x4c000000
        }

        private val backgroundStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dpF(1)
            color = getColor(R.color.white10)
        }

        private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getColor(R.color.blue_interview)
        }

        private val videoDividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = getColor(R.color.white)
        }

        private val videoDividerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dpF(1)
            color = getColor(R.color.black20)
        }
    }

    /**
     * Built on first access, which happens in onDraw after measuring, so it keeps the width
     * measured then and is not rebuilt afterwards.
     */
    private val backgroundStrokeRect by lazy(LazyThreadSafetyMode.NONE) {
        RectF(0f, 0f, measuredWidth.toFloat(), backgroundHeight)
    }

    /**
     * Left, top and bottom stay fixed 1 dp inside the outline; onDraw rewrites only right to show
     * progress.
     */
    private val progressRect = RectF(dpF(1), dpF(1), dpF(1), backgroundHeight - dpF(1))
    private val backgroundRect by lazy(LazyThreadSafetyMode.NONE) {
        RectF(dpF(1), dpF(1), measuredWidth.toFloat() - dpF(1), backgroundHeight - dpF(1))
    }

    /**
     * onDraw treats 0 as the interview source and any other value as the multipart video source.
     */
    var currentController = 0

    private var progressAnimator: ValueAnimator? = null
    private var startProgressTime = 0L
    private var endProgressTime = 0L
    /**
     * A progress equal to this value fills the whole inner zone.
     */
    private var maxMultiVideoDuration = CreateCardController.getMaxFinalVideoDuration(0).toFloat()

    /**
     * Values other than 0 and 1 leave both the source and the maximum unchanged.
     */
    fun setVideoPartsController(controller: Int) {
        when (controller) {
            0 -> {
                currentController = 0
                this.maxMultiVideoDuration = CreateCardController.getMaxFinalVideoDuration(0).toFloat()
            }
            1 -> {
                currentController = 1
                this.maxMultiVideoDuration = CreateCardController.getMaxFinalVideoDuration(1).toFloat()
            }
        }
    }

    fun startProgressAnimation() {
        // Cancelling first keeps at most one animator alive; its cancel listener clears the field
        // before the new one is assigned.
        progressAnimator?.cancel()

        val interviewDuration = InterviewController.getInterviewDuration()
        logd("startProgressAnimation Duration: $interviewDuration")

        progressAnimator = ValueAnimator.ofInt(interviewDuration, 30000).apply {
            // abs keeps the duration from going negative, which ValueAnimator rejects, once the
            // recording passes the maximum: maximum 60000 and recorded 70000 gives 10000, not
            // -10000.
            duration = abs(CreateCardController.getMaxFinalVideoDuration(0) - interviewDuration).toLong()
            addUpdateListener {
                // Only used to trigger redraws; the animated value is not read
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // Paired with endProgressTime only for the logged duration.
                    startProgressTime = System.currentTimeMillis()
                }

                // Clearing the field lets a later start or stop find no running animator.
                override fun onAnimationEnd(animation: Animator) {
                    progressAnimator?.removeListener(this)
                    progressAnimator = null
                }

                override fun onAnimationCancel(animation: Animator) {
                    progressAnimator?.removeListener(this)
                    progressAnimator = null
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * cancel fires onAnimationCancel, which clears progressAnimator, and the final invalidate
     * draws the bar at its stopped length.
     */
    fun stopProgressAnimation() {
        progressAnimator?.cancel()

        endProgressTime = System.currentTimeMillis()
        logd("Local video duration: ${(endProgressTime - startProgressTime)}")

        invalidate()
    }

    /**
     * A new RectF is allocated for each divider on every pass, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // The inner zone leaves out the 1 dp outline on each side.
        val zoneWidth = measuredWidth - dpF(2)

        canvas.drawRoundRect(backgroundStrokeRect, backgroundRadius, backgroundRadius, backgroundStrokePaint)
        canvas.drawRoundRect(backgroundRect, progressRadius, progressRadius, backgroundPaint)

        val progress = if (currentController == 0) {
            InterviewController.getInterviewDuration().toFloat()
        } else {
            MultipartVideoController.getVideoDuration().toFloat()
        }
        // Example: progress 15000, maximum 60000 and zoneWidth 300 give 75 px of fill.
        val progressWidth = progress / maxMultiVideoDuration * zoneWidth

        // A zero width skips the fill, so an empty recording shows only the background.
        if (progressWidth > 0f) {
            progressRect.right = dpF(1) + progressWidth
            canvas.drawRoundRect(progressRect, progressRadius, progressRadius, progressPaint)
        }

        // There is one divider per part. The last sits at the end of the fill, and the others sit
        // where that part's reported duration falls on the same scale.
        if (currentController == 0) {
            val parts = InterviewController.interview.parts
            for (i in 0 until parts.size) {
                val rightPosition = if (i == parts.lastIndex) {
                    progressRect.right
                } else {
                    dpF(1) + (InterviewController.getInterviewDuration(i).toFloat() / maxMultiVideoDuration) * zoneWidth
                }

                // The outer 4 dp rectangle is stroked and frames a 2 dp filled white bar whose
                // right edge is rightPosition.
                val rect = RectF(rightPosition - dpF(3), 0f, rightPosition + dpF(1), backgroundHeight)
                val rectStroke = RectF(rightPosition - dpF(2), dpF(1), rightPosition, backgroundHeight - dpF(1))
                canvas.drawRect(rect, videoDividerStrokePaint)
                canvas.drawRect(rectStroke, videoDividerPaint)
            }
        } else {
            val parts = MultipartVideoController.multipartVideo.parts
            for (i in 0 until parts.size) {
                val rightPosition = if (i == parts.lastIndex) {
                    progressRect.right
                } else {
                    dpF(1) + (MultipartVideoController.getVideoDuration(i).toFloat() / maxMultiVideoDuration) * zoneWidth
                }

                val rect = RectF(rightPosition - dpF(3), 0f, rightPosition + dpF(1), backgroundHeight)
                val rectStroke = RectF(rightPosition - dpF(2), dpF(1), rightPosition, backgroundHeight - dpF(1))
                canvas.drawRect(rect, videoDividerStrokePaint)
                canvas.drawRect(rectStroke, videoDividerPaint)
            }
        }
    }

    /**
     * Width takes whatever size the parent offers, whatever the measure mode; height is always the
     * bar height, whatever the layout params ask for.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(backgroundHeight.toInt(), MeasureSpec.EXACTLY),
        )
    }
}
