/*
 * Draws a notification bell icon with an optional rounded count badge over its top-left part,
 * sized from the badge text and the icon. Setting count turns the number into badge text, measures
 * that text and requests a layout. onMeasure then sizes the view exactly and rebuilds the shared
 * badgeRect, gradient shader, clip path and icon bounds. onDraw only reads that state, so it
 * relies on a measure pass having run after each count change.
 */
package cool.blaster.ui.notification

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withTranslation

import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.drawable
import cool.blaster.util.getColor
import cool.blaster.util.spF
import cool.blaster.util.use

import kotlin.math.max

class NotificationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Maps 0 to empty text, which hides the badge, values below 100 to their digits, and anything
     * larger to "99+". For example, 42 becomes "42" and 150 becomes "99+". A layout is requested
     * because the view's width depends on this text.
     */
    var count: Int = 0
        set(value) {
            field = value
            counterText = when {
                value == 0 -> ""
                value < 100 -> value.toString()
                else -> "99+"
            }
            requestLayout()
        }

    /**
     * Read once from the first styleable attribute; it picks the icon variant and the badge text
     * color.
     */
    private var isLight = true

    private val countTextVerticalPadding = dp(2)
    private val countTextHorizontalPadding = dp(5)
    /**
     * Added to the badge height, and used as the width of the ring around the badge where the icon
     * is clipped away.
     */
    private val badgeBorderWidth = dp(2f)

    private val clipPath = Path()
    private val badgeRect = RectF()
    private val badgeBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val countTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = spF(15)
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        }
    }
    private val counterTextBounds = Rect()

    /**
     * Measuring in the setter keeps counterTextBounds, and with it the derived sizes and the text
     * centering, in step with the text; empty text gives empty bounds.
     */
    private var counterText: String = ""
        set(value) {
            field = value
            countTextPaint.getTextBounds(value, 0, value.length, counterTextBounds)
        }

    private val iconDrawable: Drawable

    private val counterTextTotalWidth
        get() = countTextHorizontalPadding + counterTextBounds.width() + countTextHorizontalPadding
    private val counterTextTotalHeight
        get() = countTextVerticalPadding + counterTextBounds.height() + countTextVerticalPadding

    init {
        setWillNotDraw(false)

        // Falls back to light when the attribute is absent or attrs is null.
        attrs?.use(context, cool.blaster.app.R.styleable.NotificationView) {
            isLight = getBoolean(0, true)
        }

        val drawable = if (isLight) {
            context.drawable(R.drawable.ic_notifications_light)
        } else {
            context.drawable(R.drawable.ic_notifications_dark)
        }
        // Negative insets draw the icon 2dp wider on each side and 1dp taller top and bottom than
        // its bounds, and shrink its intrinsic size by the same amounts.
        iconDrawable = InsetDrawable(drawable, -dp(2), -dp(1), -dp(2), -dp(1))

        if (isInEditMode) {
            // Shows the "99+" badge in the layout preview.
            count = 100
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        countTextPaint.color = if (isLight) Color.WHITE else Color.BLACK

        // The text bounds are relative to the baseline origin, so subtracting their centre from
        // the badge centre centres the glyphs visually in the badge.
        val counterTextLeft = badgeRect.centerX() - counterTextBounds.centerX()
        val counterTextTop = badgeRect.centerY() - counterTextBounds.centerY()

        canvas.withTranslation(paddingLeft.toFloat(), paddingTop.toFloat()) {
            if (counterText.isNotEmpty()) {
                drawRoundRect(badgeRect, 55f, 55f, badgeBackgroundPaint)
                drawText(counterText, counterTextLeft, counterTextTop, countTextPaint)
                // Keep the icon from being drawn under the badge and its border
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Clipping after the badge is drawn affects only the icon; clipOutPath needs
                    // API 26, so older versions use a DIFFERENCE clip.
                    clipOutPath(clipPath)
                } else {
                    clipPath(clipPath, Region.Op.DIFFERENCE)
                }
            }
            // Drawn inside the padding translation, so the bounds set in onMeasure are relative to
            // the content area.
            iconDrawable.draw(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The badge overlaps the icon's left half. For example, a 30×24 text box, a 40px icon and
        // a 4px border give max(30, 24) + 20 + 4 = 54.
        val width = max(counterTextTotalWidth, counterTextTotalHeight)
            .plus(iconDrawable.intrinsicWidth / 2) + badgeBorderWidth
        val height = iconDrawable.intrinsicHeight
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                width + paddingStart + paddingEnd,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(height + paddingTop + paddingBottom, MeasureSpec.EXACTLY)
        )
        // Width is the larger of the text box width or its height plus border, so short text gives
        // at least a square. For example, with w=20, h=24 and b=4, the badge is 28×28.
        badgeRect.set(
            0f, 0f,
            max(counterTextTotalWidth, counterTextTotalHeight + badgeBorderWidth).toFloat(),
            counterTextTotalHeight + badgeBorderWidth.toFloat()
        )
        badgeBackgroundPaint.shader = LinearGradient(
            0f, 0f,
            0f, badgeRect.height(),
            getColor(R.color.camera_button_dark_gradient_end),
            getColor(R.color.camera_button_dark_gradient_start),
            Shader.TileMode.MIRROR
        )
        // The badge rectangle grown by the border width on every side.
        clipPath.reset()
        clipPath.addRoundRect(
            -badgeBorderWidth.toFloat(), -badgeBorderWidth.toFloat(),
            max(
                counterTextTotalWidth.toFloat(),
                counterTextTotalHeight + badgeBorderWidth.toFloat()
            ) + badgeBorderWidth, counterTextTotalHeight.toFloat() + badgeBorderWidth + badgeBorderWidth,
            55f, 55f,
            Path.Direction.CW
        )
        // Pins the icon to the top-right of the content width.
        iconDrawable.setBounds(
            measuredWidth - iconDrawable.intrinsicWidth - paddingLeft - paddingRight,
            0,
            measuredWidth - paddingLeft - paddingRight,
            iconDrawable.intrinsicHeight
        )
    }

}
