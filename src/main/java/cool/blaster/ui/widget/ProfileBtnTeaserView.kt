/*
 * A custom view that draws an optional icon and a counter text on its top line and a description
 * text pinned to its bottom edge. Text is laid out through two reusable TextLayoutBuilders:
 * description updates rebuild at once, and counter updates need a measured width. The counter is
 * first formatted as currency and falls back to a plain number format when too wide, so its layout
 * waits until the view has a size. onMeasure forces the height to the sum of both text heights,
 * and onDraw places the pieces by gravity.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.Layout
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withTranslation
import androidx.core.view.ViewCompat
import com.facebook.fbui.textlayoutbuilder.TextLayoutBuilder
import cool.blaster.R
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.util.Formatter
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.use

class ProfileBtnTeaserView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Configured once in init and then reused: each update only calls setText and build.
     */
    private val counterBuilder: TextLayoutBuilder
    private val descriptionBuilder: TextLayoutBuilder

    /**
     * Null until built, and onMeasure and onDraw treat null as line height or zero width.
     */
    var counterLayout: Layout? = null
    var descriptionLayout: Layout? = null

    private val iconSize = dpF(14f)
    private val marginRight = dp(6)

    private val iconMargin = dpF(3f)

    /**
     * Cached vertical offset of the icon, where 0 means not yet computed (see getIconTop).
     */
    private var iconTop = 0f

    /**
     * Only Gravity.CENTER changes drawing; any other value lays everything out from the left, and
     * changing it does not invalidate.
     */
    var gravity = Gravity.START

    /**
     * An icon wider or taller than iconSize is wrapped in a ScaledDrawable sized to iconSize;
     * smaller ones are kept as is, bounded by their own size.
     */
    var icon: Drawable? = null
        set(value) {
            if (field != value) {
                field =
                    if (value != null && (value.intrinsicWidth > iconSize || value.intrinsicHeight > iconSize)) {
                        ScaledDrawable(value, iconSize.toInt())
                    } else value?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
                invalidate()
            }
        }

    /**
     * Starting at -1 makes any first assignment, including 0 read from attributes, differ and
     * trigger a layout.
     */
    var counter = -1f
        set(value) {
            if (field != value) {
                field = value
                // updateCounter compares against measuredWidth, so without a size the update is
                // deferred to a one-shot layout listener that removes itself and uses the value
                // captured at assignment time.
                if (width > 0) {
                    updateCounter(value)
                } else if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                    updateCounter(value)
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            removeOnLayoutChangeListener(this)
                            updateCounter(value)
                        }
                    })
                }
            }
        }

    /**
     * With no attributes the builder holds this single space and descriptionLayout stays null; an
     * attribute value or "" differs from it and triggers a build.
     */
    var description: String = " "
        set(value) {
            if (field != value) {
                field = value
                descriptionBuilder.setText(value)
                descriptionLayout = descriptionBuilder.build()
                invalidate()
            }
        }

    /**
     * The builders must exist before the attributes are read, because the icon, counter and
     * description setters below use them.
     */
    init {
        counterBuilder = TextLayoutBuilder().apply {
            setSingleLine(true)
            // Sizes of 23sp and 13sp are converted to pixels and truncated to Int.
            setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23f, resources.displayMetrics)
                    .toInt()
            )
            setShouldCacheLayout(true)
            setTextColor(getColor(R.color.white))
        }

        descriptionBuilder = TextLayoutBuilder().apply {
            setText(description)
            setSingleLine(true)
            setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
                    .toInt()
            )
            setShouldCacheLayout(true)
            setTextColor(getColor(R.color.white))
        }

        if (!isInEditMode) {
            counterBuilder.setTypeface(ResourcesCompat.getFont(context, R.font.google_sans_medium))
            descriptionBuilder.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular))
        }

        // Indices into R.styleable.ProfileBtnTeaserView
        attrs?.use(context, cool.blaster.app.R.styleable.ProfileBtnTeaserView) {
            icon = getDrawable(2)

            counter = getFloat(0, 0f)

            description = getString(1) ?: ""
        }
    }

    /**
     * Vertically centers the icon against the counter: a counter height of 60 and iconSize of 42
     * give (60-42)/2 = 9. Once nonzero, the value is kept even if the counter's height later
     * changes.
     */
    private fun getIconTop(): Float {
        if (iconTop == 0f) {
            iconTop = Math.max(0f, ((counterLayout?.height ?: 0) - iconSize) / 2)
        }
        return iconTop
    }

    /**
     * With measuredWidth 300, an icon slot of 42+9 and marginRight 18, the currency text must be
     * at most 231 wide, or the plain Formatter.formatNumber text is used instead without
     * rechecking its width.
     */
    private fun updateCounter(coins: Float) {
        counterBuilder.setText(CurrencyFormat.getFormattedCoins(coins))
        val layout = counterBuilder.build()
        val widthForIcon = icon?.let { iconSize + iconMargin } ?: 0f
        if (layout!!.width <= measuredWidth - widthForIcon - marginRight) {
            counterLayout = layout
        } else {
            counterBuilder.setText(Formatter.formatNumber(coins))
            counterLayout = counterBuilder.build()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = counterLayout?.width?.toFloat() ?: 0f

        val iconLeft: Float
        val textLeft: Float
        val descriptionLeft: Float

        // Centered mode centers icon, margin and counter as one group: width 300, counter 100,
        // iconSize 42 and margin 9 give iconLeft (200-51)/2 = 74.5 and textLeft 125.5. The
        // description is centered on its own.
        if (gravity == Gravity.CENTER) {
            if (icon != null) {
                iconLeft = ((measuredWidth - width) - iconSize - iconMargin) / 2f
                textLeft = iconLeft + iconSize + iconMargin
            } else {
                iconLeft = 0f
                textLeft = (measuredWidth - width) / 2f
            }
            descriptionLeft = (measuredWidth - (descriptionLayout?.width ?: 0)) / 2f
        } else {
            iconLeft = 0f
            textLeft = icon?.let { iconSize + iconMargin } ?: 0f
            descriptionLeft = 0f
        }

        icon?.let {
            canvas.withTranslation(x = iconLeft, y = getIconTop()) {
                icon?.draw(this)
            }
        }

        canvas.withTranslation(x = textLeft, y = 0f) {
            counterLayout?.draw(this)
        }

        // The description is bottom-aligned: it is shifted down by measuredHeight minus its own
        // height.
        canvas.withTranslation(
            x = descriptionLeft, y = measuredHeight.toFloat() - (descriptionLayout?.height ?: 0)
        ) {
            descriptionLayout?.draw(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The local named width holds the counter's height, and the measured height is exactly
        // counter height plus description height. The width spec is passed through unchanged.
        val width = counterLayout?.height ?: counterBuilder.lineHeight.toInt()
        val height = descriptionLayout?.height ?: descriptionBuilder.lineHeight.toInt()
        super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(width + height, MeasureSpec.EXACTLY)
        )
    }
}
