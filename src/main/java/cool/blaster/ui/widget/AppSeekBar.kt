/*
 * Draws a horizontal slider: a thin track, a filled part up to the thumb, and a round thumb that
 * grows while pressed. The value is an integer in minRange..maxRange, while the inner Thumb keeps
 * a clamped 0..1 fraction and the rectangle it is drawn in. That rectangle is recomputed after
 * measuring, after every progress change and after every press or release. A touch down enlarges
 * the thumb, a move maps the finger's x to a value and reports onProgress, and up or cancel
 * shrinks the thumb and reports onProgressConfirmed.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.fixedTouchAga
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class AppSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.colorPrimary25) }
    /**
     * Shared by the thumb and the filled part of the track.
     */
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.colorPrimary) }
    /**
     * When disabled, only the track is drawn, in this colour, with no fill or thumb.
     */
    private val trackPaintDisabled = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.gray_disable) }
    private val trackHeight = dpF(2)
    private val thumbSize = dpF(16)
    private val thumbActiveSize = dpF(20)
    private val thumb = Thumb(this)
    private var progressListener: OnProgressChangeListener? = null
    private var maxRange: Int = 100
    private var minRange: Int = 0
    /**
     * Assigning this directly neither moves the thumb, redraws, nor notifies the listener, whereas
     * setValue does all three.
     */
    var currentValue: Int = 0

    init {
        if(isInEditMode) {
            // Gives the layout preview a quarter-filled bar on the default 0..100 range.
            setValue(25)
        }
    }

    /**
     * The current value is not clamped to the new range. An out-of-range value just pins the thumb
     * at an end, because Thumb clamps the fraction.
     */
    fun setRange(min: Int, max: Int) {
        minRange = min
        maxRange = max
        updateProgress()
    }

    /**
     * Reports onProgress only. onProgressConfirmed comes solely from a released touch.
     */
    fun setValue(value: Int) {
        currentValue = value
        updateProgress()
        progressListener?.onProgress(currentValue)
    }

    fun setOnProgressChangeListener(listener: OnProgressChangeListener) {
        progressListener = listener
    }

    private fun updateProgress() {
        // With range 10..20 and value 15, for example, the fraction is 5 / 10f = 0.5.
        thumb.setProgress((currentValue - minRange) / (maxRange - minRange).toFloat())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val top = (measuredHeight / 2f).minus(trackHeight / 2f)
        val bottom = (measuredHeight / 2f).plus(trackHeight / 2f)
        canvas.drawRoundRect(0f, top, measuredWidth.toFloat(), bottom, trackHeight * 2f, trackHeight * 2f, if(isEnabled) trackPaint else trackPaintDisabled)
        if(isEnabled) {
            // The fill ends at the thumb's centre for its resting size.
            canvas.drawRect(0F, top, thumb.rectF.left + thumbSize / 2f, bottom, thumbPaint) // Draw active track
            thumb.onDraw(canvas)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        fixedTouchAga(this)

        /** Invalid */
        if(isEnabled.not() || alpha <= 0.5F) {
            return false
        }

        /** Hit */
        when (ev.action) {
            // Claiming DOWN is what makes MOVE and UP arrive. A tap without movement does not
            // change the value.
            MotionEvent.ACTION_DOWN -> {
                thumb.toggleActive(true)
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                thumb.toggleActive(false)
                invalidate()
                // Cancel also confirms, reporting the last value reached.
                progressListener?.onProgressConfirmed(currentValue)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                move(ev.x)
                return true
            }
        }

        /** Unhandled action */
        return false
    }

    private fun move(x: Float) {
        val progress = x / measuredWidth.toFloat()
        thumb.setProgress(progress)
        // Ceil rounds up and the result is clamped to the range. For example, width 200, range
        // 0..100 and x = 50.3 give 0.2515 → 25.15 → 26, while a negative x gives minRange.
        currentValue = minRange + max(0, min(ceil(progress * (maxRange - minRange).toDouble()).toInt(), maxRange - minRange))
        progressListener?.onProgress(currentValue)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.EXACTLY
        val heightMode = MeasureSpec.EXACTLY
        val widthSize: Int = MeasureSpec.getSize(widthMeasureSpec)
        // Height is fixed so the enlarged thumb fits with 14dp to spare, and width is whatever the
        // parent offers.
        val heightSize: Int = thumbActiveSize.toInt() + dp(14)
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode))
        // The thumb rect depends on the measured size, so it is rebuilt here.
        thumb.update()
    }

    interface OnProgressChangeListener {
        fun onProgress(progress: Int)
        fun onProgressConfirmed(progress: Int)
    }

    inner class Thumb(val parent: AppSeekBar) {
        private var progress = 0F
        private var isActive = false
        val rectF = RectF()
        private val size: Float
            get() = if(isActive) thumbActiveSize else thumbSize

        fun setProgress(progress: Float) {
            this.progress = max(0F, min(1F, progress))
            update()
        }

        fun onDraw(canvas: Canvas) {
            canvas.drawOval(rectF, thumbPaint)
        }

        fun toggleActive(active: Boolean) {
            isActive = active
            update()
        }

        fun update() {
            val hY = parent.measuredHeight / 2f
            // Scaling over width minus size keeps the thumb inside the view. For example, width
            // 200, size 16 and progress 0.5 give a rect from 92 to 108.
            val x = (parent.measuredWidth - size) * progress
            rectF.set(x, hY - size / 2f, x + size, hY + size / 2f)
        }

        fun contains(x: Float): Boolean {
            // A rect with no width, such as the one before the first update, contains nothing.
            return rectF.left < rectF.right && x >= rectF.left && x < rectF.right
        }
    }
}
