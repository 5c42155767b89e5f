/*
 * Shows a reaction card in a fixed-size slot at the bottom start or end of the row, and paints the
 * rest by hand in draw(). The card is either a single image or an Instagram photo view, with an
 * optional text overlay. The hand-drawn parts are an optional centred timestamp strip at the top,
 * the reaction text beside the card and a like icon under that text. The gravity property drives
 * both the children's layout gravity and the horizontal positions used in draw(). The time setter
 * grows the view by the strip height. Text layouts are cached in companion maps shared by all
 * instances, split by alignment and keyed by the reaction string.
 */
package cool.blaster.ui.chat.reaction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.InputFilter
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.withSave

import com.facebook.drawee.generic.RoundingParams

import cool.blaster.R
import cool.blaster.api.data.ChatReactionCard
import cool.blaster.app.Application
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.radius
import cool.blaster.util.use
import cool.blaster.util.setOnClickListenerWithLock

class ChatReactionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Shared by every ChatReactionView and never evicted, so each distinct reaction string
         * adds one entry per alignment. All instances use the same paint settings, so the string
         * alone is the key.
         */
        private val reactionInfoCacheNormal = HashMap<String, StaticLayout>(2)
        private val reactionInfoCacheOpposite = HashMap<String, StaticLayout>(2)
    }

    /**
     * These are vars because the XML attributes read in init can override the defaults before the
     * children are sized.
     */
    private var cardWidth = dp(70)
    private var cardHeight = dp(100)

    private val cardSideMargin = dpF(12)

    private val emotionSize = dp(24)
    private val emotionTopMargin = dpF(8)

    /**
     * Pixel offset added to the like icon's drawn position only; it does not change layout. It
     * comes from XML, and the default is 0.
     */
    private var emotionTranslationX: Int = 0

    private var emotionTranslationY: Int = 0

    private val infoTextSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        13f, resources.displayMetrics
    )

    private val timeTextPaddingTop = dpF(8)
    private val timeTextPaddingBottom = dpF(14)

    /**
     * Total height of the timestamp strip. At density 1 and font scale 1 it is 8 + 13 + 14 = 35
     * px.
     */
    private val timeTextHeight = timeTextPaddingTop + infoTextSize + timeTextPaddingBottom

    private val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
        it.isDither = true
        it.isUnderlineText = false
        it.color = getColor(R.color.itemSubtitle)
        it.typeface = ResourcesCompat.getFont(Application.context!!, R.font.roboto_regular)
        it.textSize = infoTextSize
    }

    val bitmapPaint: Paint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val userCardView = SimpleDraweeView(context).apply {
        id = View.generateViewId()
        hierarchy.roundingParams = RoundingParams.fromCornersRadius(dpF(6))
    }

    private val instagramCardView = InstagramCardView(context).apply {
        id = View.generateViewId()
    }

    val cardTextView = AppCompatTextView(context).apply {
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        }
        gravity = Gravity.CENTER
        textSize = 8f
        ellipsize = TextUtils.TruncateAt.END
        filters = arrayOf(InputFilter.LengthFilter(140))
        setPadding(dp(6), dp(3), dp(6), dp(3))
        setTextColor(getColor(R.color.white))
        radius(dpF(6))
    }

    /**
     * Only invalidates and does not request a layout, because the text is painted in draw() and
     * never measured as a child.
     */
    var reactionText = ""
        set(value) {
            field = value
            invalidate()
        }

    private val emotionBitmap = Bitmap.createScaledBitmap(
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_chat_like),
        emotionSize, emotionSize, true
    )

    /**
     * The setter can run from init before the children are added. The as? casts then find no
     * LayoutParams and skip, and addView later applies the current value. BOTTOM is always added,
     * so cards sit on the bottom edge.
     */
    var gravity: Int = Gravity.START or Gravity.BOTTOM
        set(value) {
            field = value
            (userCardView.layoutParams as? LayoutParams)?.gravity = field or Gravity.BOTTOM
            (cardTextView.layoutParams as? LayoutParams)?.gravity = field or Gravity.BOTTOM
            (instagramCardView.layoutParams as? LayoutParams)?.gravity = field or Gravity.BOTTOM
            requestLayout()
        }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        val timeHeight = if (time != null) timeTextHeight else 0f
        val reactionTextStaticLayout = getReactionTextStaticLayout()
        // Centres the block of text, gap and icon within the area below the time strip. (H + T −
        // B) / 2 equals T + (H − T − B) / 2. Example: H = 135, T = 35, text 34, icon 24, gap 8
        // gives B = 66 and top = 52. The block spans 52..118, whose centre is 85, the middle of
        // 35..135.
        val reactionTextTop = (measuredHeight + timeHeight - reactionTextStaticLayout.height - emotionSize - emotionTopMargin) / 2
        val reactionTextLeft: Float
        val emotionIconLeft: Float
        val emotionIconTop = reactionTextTop + reactionTextStaticLayout.height + emotionTopMargin

        // END: the text's right edge and the icon's right edge both sit cardSideMargin to the left
        // of the card. START: both start cardSideMargin to the right of the card.
        if (gravity and Gravity.END == Gravity.END) {
            reactionTextLeft = measuredWidth - paddingEnd - cardWidth - cardSideMargin - reactionTextStaticLayout.width
            emotionIconLeft = measuredWidth - paddingEnd - cardWidth - cardSideMargin - emotionSize
        } else {
            reactionTextLeft = (paddingStart + cardWidth + cardSideMargin)
            emotionIconLeft = reactionTextLeft
        }

        time?.let {
            canvas.withSave {
                // Centred horizontally with the width cached by the time setter. The baseline is
                // placed textSize below the top padding of the strip.
                drawText(
                    it,
                    (measuredWidth - timeTextWidth) / 2,
                    paddingTop + timeTextPaddingTop + textPaint.textSize,
                    textPaint
                )
            }
        }

        canvas.withSave {
            translate(reactionTextLeft, reactionTextTop)
            reactionTextStaticLayout.draw(canvas)
        }

        canvas.withSave {
            translate(
                emotionIconLeft + emotionTranslationX,
                emotionIconTop + emotionTranslationY
            )
            drawBitmap(emotionBitmap, 0f, 0f, bitmapPaint)
        }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Indices into the ChatReactionView styleable
        attrs?.use(context, cool.blaster.app.R.styleable.ChatReactionView) {
            cardWidth = getDimensionPixelSize(1, dp(70))
            cardHeight = getDimensionPixelSize(0, dp(100))
            // Assigning gravity here runs its setter while there are no children yet. The default
            // here is START, and the setter adds BOTTOM.
            gravity = getInt(4, Gravity.START)
            emotionTranslationX = getDimensionPixelSize(2, 0)
            emotionTranslationY = getDimensionPixelSize(3, 0)
        }

        // All three children share the same box size and gravity; visibility alone decides which
        // card is shown.
        addView(userCardView, LayoutParams(cardWidth, cardHeight, gravity or Gravity.BOTTOM))
        addView(cardTextView, LayoutParams(cardWidth, cardHeight, gravity or Gravity.BOTTOM))
        addView(instagramCardView, LayoutParams(cardWidth, cardHeight, gravity or Gravity.BOTTOM))

        // A ViewGroup normally skips its own drawing. Without this call the overridden draw() may
        // not run, and the time, text and icon would not appear.
        setWillNotDraw(false)
    }

    /**
     * A non-null time fixes the height at padding + strip + cardHeight. For example, no padding, a
     * 35 px strip and a 100 px card give 135 px. Null returns to WRAP_CONTENT.
     */
    var time: String? = null
        set(value) {
            field = value
            if (value != null) {
                // Measured once here so that draw() can centre the timestamp without measuring it
                // on every frame.
                timeTextWidth = textPaint.measureText(value)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    paddingTop + timeTextHeight.toInt() + cardHeight + paddingBottom
                )
            } else {
                timeTextWidth = 0f
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            invalidate()
        }

    var timeTextWidth: Float = 0f

    fun bind(card: ChatReactionCard) {
        // The Instagram view is used only when the flag is set and the photo list exists.
        // Otherwise the preview URL is shown, and it may be null.
        if (card.isInstagram && card.instagramPhotos != null) {
            setInstagramCard(card.instagramPhotos)
        } else {
            setCardImage(card.preview)
        }

        // Only photo cards get the overlay; any other card hides it through the null text.
        if (card.isPhoto) {
            setCardText(card.text, card.color)
        } else {
            setCardText(null, 0)
        }
    }

    private fun setCardImage(url: String?) {
        userCardView.setImageURI(url)
        userCardView.visibility = View.VISIBLE
        instagramCardView.visibility = View.GONE
    }

    private fun setInstagramCard(images: List<String>) {
        userCardView.visibility = View.GONE
        instagramCardView.visibility = View.VISIBLE

        instagramCardView.setImagesURI(images)
    }

    fun setCardText(text: String?, color: Int) {
        if (text == null) {
            cardTextView.visibility = View.GONE
        } else {
            cardTextView.visibility = View.VISIBLE
            cardTextView.text = text
            // color is a 1-based index into gradients60. For example, 3 picks getGradient60(3)
            // when at least three gradients exist. 0, negatives and values past the size fall back
            // to a transparent background.
            cardTextView.background = if (color in 1..GradientHelper.gradients60.size) {
                GradientHelper.getGradient60(color)
            } else {
                ColorDrawable(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Only the two image views get the listener, through setOnClickListenerWithLock; the text
     * overlay is not given one.
     */
    fun setCardClickListener(listener: OnClickListener) {
        userCardView.setOnClickListenerWithLock(listener)
        instagramCardView.setOnClickListenerWithLock(listener)
    }

    private fun getReactionTextStaticLayout(): StaticLayout {
        // END gravity right-aligns the lines inside the layout, matching the right-anchored
        // position computed in draw().
        val alignment = if (gravity and Gravity.END == Gravity.END) {
            Layout.Alignment.ALIGN_OPPOSITE
        } else {
            Layout.Alignment.ALIGN_NORMAL
        }

        val cached: StaticLayout? = if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            reactionInfoCacheOpposite[reactionText]
        } else {
            reactionInfoCacheNormal[reactionText]
        }

        if (cached != null) {
            return cached
        }

        // The layout width is the measured width of the whole string, cut to an Int. draw() uses
        // this width to place the text against the card in END mode.
        val availableWidth = textPaint.measureText(reactionText).toInt()

        // On API 23 and above the builder caps the text at two lines; the older constructor has no
        // line limit.
        val newReactionInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(
                reactionText,
                0,
                reactionText.length,
                textPaint,
                availableWidth
            ).setAlignment(alignment)
                .setLineSpacing(0f, 1f).setMaxLines(2)
                .setIncludePad(true).build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(
                reactionText,
                textPaint,
                availableWidth,
                alignment,
                1.0f,
                0.0f,
                true
            )
        }

        // The new layout is stored in the map for its alignment, so START and END views showing
        // the same text keep separate entries.
        if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            reactionInfoCacheOpposite[reactionText] = newReactionInfo
        } else {
            reactionInfoCacheNormal[reactionText] = newReactionInfo
        }

        return newReactionInfo
    }
}
