/*
 * A custom image view that serves as a gift combo button. It draws a white arc timer around the
 * image and a tilted yellow badge holding the combo count. When the user holds it down, a fast
 * pulse starts, and each repeat of that pulse calls the controller's increment callback. Releasing
 * it restarts the idle pulse and the timer. bindController links the controller's LiveData to
 * start, stop, reset and count updates. Every count update goes through internalUpdateComboCount,
 * which restarts the three-second timer.
 */
package cool.blaster.ui.stream.base.gifts.combo

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withRotation
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cool.blaster.R
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.util.Formatter
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.reverse

import kotlin.math.max

class GiftComboButton @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, set, defStyleAttr) {

    private val thickness = dpF(4)

    private val timerBounds = RectF()
    private val timerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = thickness
        color = Color.WHITE
    }
    private var timerAngle = 0f
    /**
     * Runs a fraction from 1 down to 0 over 3 s at a steady rate; each frame scales it to degrees
     * (halfway gives 0.5 × 360 = 180 before reverse) and stores the result as the arc's sweep.
     */
    private val timerAngleAnimator: ValueAnimator =
        ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = LinearInterpolator()
            duration = 3000
            addUpdateListener {
                val valueFraction = it.animatedValue as Float
                timerAngle = (valueFraction * 360).reverse()
                invalidate()
            }
        }

    private val counterOvalBounds = RectF()
    private val counterCirclePaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#ffff15")
    }

    private var counterTextMeasuredWidth = 0f
    private val counterTextPaint = TextPaint().apply {
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_black_italic)
        }
        textSize = resources.getDimension(R.dimen.combo_button_count_text_size)
        color = Color.BLACK
    }

    /**
     * Idle breathing effect that scales between 1 and 1.1 every 400 ms, back and forth until
     * cancelled.
     */
    private val pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat("scaleX", 1f, 1.1f),
        PropertyValuesHolder.ofFloat("scaleY", 1f, 1.1f),
    ).apply {
        duration = 400
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    }

    /**
     * Posted 120 ms after touch down, so a quick tap is released before the fast pulse ever
     * starts; it reads comboUpdatePulseAnimator only when run, after construction.
     */
    private val comboUpdatePulseStartRunnable = Runnable {
        comboUpdatePulseAnimator.start()
    }

    /**
     * Pulses from the current scale to 1.25 and back every 100 ms while held. Each repeat calls
     * the increment callback with the count unchanged, so the shown number moves only through
     * other calls such as the lastSentGift observer.
     */
    private val comboUpdatePulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat("scaleX", 1.25f),
        PropertyValuesHolder.ofFloat("scaleY", 1.25f),
    ).apply {
        duration = 100
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                internalUpdateComboCount(_comboCount, true)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
    }

    private var _comboCount = 1

    /**
     * The drawable is looked up by the name stored in a string resource. The padding of half the
     * stroke width keeps the image inside the timer ring.
     */
    init {
        val drawableId =
            resources.getString(R.string.gift_combo_drawable_resource_name).let {
                resources.getIdentifier(it, "drawable", context.packageName)
            }
        setImageResource(drawableId)
        val padding = (thickness / 2).toInt()
        setPadding(padding, padding, padding, padding)
    }

    /**
     * The arc starts at 270°, the top, and sweeps by timerAngle.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawArc(timerBounds, 270f, timerAngle, false, timerPaint)

        val textX: Float
        val textY: Float

        // The badge is 30% of the view height and at least as wide as it is tall. For example, a
        // 100 px view with 25 px of text gives a height of 30 and a width of max(30, 45) = 45, so
        // the bounds are (55, 0, 100, 30).
        val height = height * 0.3f
        val width = max(height * 1.0f, counterTextMeasuredWidth + 20f)
        counterOvalBounds.set(this.width - width, 0f, this.width.toFloat(), height)

        textX = counterOvalBounds.centerX() - (counterTextMeasuredWidth / 2)
        // Subtracting half of descent plus ascent (ascent is negative) moves the baseline so the
        // glyphs sit centred vertically in the badge.
        textY = counterOvalBounds.centerY() -
            ((counterTextPaint.descent() + counterTextPaint.ascent()) / 2f)

        // Rotates 10° counter-clockwise about the top-left corner, then shifts the badge left and
        // down; the radius of 100 makes its ends fully round.
        canvas.withRotation(-10f, 0f, 0f) {
            translate(-10f, height / 2)
            drawRoundRect(counterOvalBounds, 100f, 100f, counterCirclePaint)
            drawText(getComboCountText(), textX, textY, counterTextPaint)
        }
    }

    private fun getComboCountText(): String {
        return Formatter.formatComboCount(_comboCount)
    }

    fun show(visible: Boolean) {
        // Stops any fade still running, so the new one starts from the values set just below.
        animate().cancel()
        if (visible) {
            alpha = 0f
            scaleX = 0f
            scaleY = 0f
            this.visibility = View.VISIBLE
            animate().also {
                it.alpha(1f)
                it.scaleX(1f)
                it.scaleY(1f)
                it.start()
            }
        } else {
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            // No start call is made; ViewPropertyAnimator begins on its own on the next frame, and
            // GONE is applied only once the fade-out finishes.
            animate().also {
                it.alpha(0f)
                it.scaleX(0f)
                it.scaleY(0f)
                it.withEndAction { this.visibility = View.GONE }
            }
        }
    }

    private var onComboIncrement: (() -> Unit)? = null

    /**
     * The observers are tied to the owner's lifecycle; the increment callback stays stored until
     * bindController is called again.
     */
    fun bindController(owner: LifecycleOwner, controller: GiftComboController) {

        controller.isActive.observe(
            owner,
            Observer { active ->
                if (active) reset()
                else stop()
            },
        )

        controller.reset.observe(owner, Observer { reset() })

        controller.lastSentGift.observe(
            owner,
            Observer {
                internalUpdateComboCount(it.count, false)
            },
        )

        onComboIncrement = controller::onIncrement
    }

    /**
     * Puts the count back to 1 and switches from the fast pulse to the idle pulse; start restarts
     * the timer from a full circle.
     */
    fun reset() {
        internalUpdateComboCount(1, false)
        comboUpdatePulseAnimator.cancel()
        pulseAnimator.start()
        timerAngleAnimator.start()
    }

    fun stop() {
        comboUpdatePulseAnimator.cancel()
        pulseAnimator.cancel()
        timerAngleAnimator.cancel()
    }

    /**
     * The controller callback runs first, then the timer restarts, then the text width is
     * re-measured so onDraw can size the badge.
     */
    private fun internalUpdateComboCount(
        count: Int,
        incrementCombo: Boolean,
    ) {
        if (incrementCombo) onComboIncrement?.invoke()
        timerAngleAnimator.start()
        _comboCount = count
        counterTextMeasuredWidth =
            counterTextPaint.measureText(getComboCountText())
        invalidate()
    }

    private var lastComboCountOnTouchDown: Int? = null

    /**
     * Returns true for every event, so the view keeps receiving the later events of the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            lastComboCountOnTouchDown = _comboCount
            timerAngleAnimator.cancel()
            pulseAnimator.cancel()
            postDelayed(comboUpdatePulseStartRunnable, 120)
        } else if (
            event.action == MotionEvent.ACTION_UP ||
            event.action == MotionEvent.ACTION_CANCEL
        ) {
            removeCallbacks(comboUpdatePulseStartRunnable)
            comboUpdatePulseAnimator.cancel()
            pulseAnimator.start()
            timerAngleAnimator.start()
            // If no count change arrived during the hold, the release counts as one tap. At 3, the
            // argument is 3, the field briefly becomes 4, and the call writes 3 back, so what
            // results is the callback and a timer restart. The let is skipped if no down was
            // recorded.
            lastComboCountOnTouchDown
                ?.let { last ->
                    if (last == _comboCount) {
                        internalUpdateComboCount(_comboCount++, true)
                    }
                    lastComboCountOnTouchDown = null
                }
        }
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // In layout previews the view is forced to a 60 dp square.
        if (isInEditMode) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(dp(60), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(60), MeasureSpec.EXACTLY),
            )
        } else {
            super.onMeasure(
                widthMeasureSpec,
                heightMeasureSpec,
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            // The stroke is centred on its path, so insetting by half of it keeps the whole 4 dp
            // ring inside the view.
            val padding = thickness / 2
            timerBounds.set(padding, padding, width - padding, height - padding)
        }
    }
}
