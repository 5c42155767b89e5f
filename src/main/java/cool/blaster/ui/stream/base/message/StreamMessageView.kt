/*
 * Renders one chat line of a stream as a single span-built text view: an optional round avatar
 * icon, the sender's nickname, and the message, system text or gift details with icons, on a
 * tinted background. bind builds a DraweeSpanStringBuilder from a StreamNewMessageListItem, adds a
 * leading-margin span and a click span over the nickname, then hands it to the view. The avatar
 * and gift drawee holders are fields reused across bind calls, and a new controller is built only
 * when the icon URL changes. onMeasure then narrows the view to its widest line so the background
 * fits the text.
 */
package cool.blaster.ui.stream.base.message

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.span.DraweeSpanStringBuilder
import com.facebook.drawee.span.SimpleDraweeSpanTextView
import com.facebook.drawee.view.DraweeHolder
import com.facebook.widget.text.span.BetterImageSpan

import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.util.Formatter
import cool.blaster.util.color
import cool.blaster.util.copyToClipboard
import cool.blaster.util.dp
import cool.blaster.util.drawable
import cool.blaster.util.toast

import kotlin.math.ceil
import kotlin.math.min

/**
 * Text view for one stream message. Each bind replaces the whole text and background colour.
 */
class StreamMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SimpleDraweeSpanTextView(context, attrs, defStyleAttr) {

    companion object {

        /**
         * First-line start margin when there is no avatar icon, and the margin for all wrapped
         * lines.
         */
        private const val START_PADDING_WITHOUT_ICON_DP = 9
        /**
         * Smaller first-line margin used when an avatar icon opens the line.
         */
        private const val START_PADDING_WITH_ICON_DP = 4

        /**
         * Placeholder in system message text that bind replaces with the formatted nickname.
         */
        private const val USERNAME_FORMAT_KEY = "%username"
    }

    /**
     * Called with the sender when the nickname part is tapped. The default does nothing.
     */
    var onUserClicks: (UserData) -> Unit = {}

    /**
     * Last avatar URL given to the holder's controller, so an unchanged URL is not reloaded on
     * rebind.
     */
    private var beginIconUri: String? = null
    private val beginIconDraweeHierarchy: GenericDraweeHierarchy
    private val beginIconDraweeHolder: DraweeHolder<GenericDraweeHierarchy>

    /**
     * Last gift icon URL given to giftIconDraweeHolder, which works like beginIconUri.
     */
    private var giftIconUri: String? = null
    private val giftIconDraweeHierarchy: GenericDraweeHierarchy
    private val giftIconDraweeHolder: DraweeHolder<GenericDraweeHierarchy>

    init {
        beginIconDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
            .setRoundingParams(RoundingParams.asCircle())
            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .build()
        beginIconDraweeHolder = DraweeHolder.create(beginIconDraweeHierarchy, context)

        giftIconDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(resources)
            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .setPlaceholderImage(R.drawable.ic_gift_placeholder_small)
            .build()
        giftIconDraweeHolder = DraweeHolder.create(giftIconDraweeHierarchy, context)

        val topPadding = dp(4)
        val bottomPadding = dp(5)
        val endPadding = dp(9)
        // Keeps the existing start padding. The visible start gap comes from the LeadingMarginSpan
        // set in bind.
        setPaddingRelative(paddingStart, topPadding, endPadding, bottomPadding)
        // Transparent highlight stops a coloured flash when the clickable nickname is tapped.
        highlightColor = Color.TRANSPARENT
        includeFontPadding = false
        textSize = 15f
        setLineSpacing(0f, 0.9f)
        gravity = Gravity.CENTER_VERTICAL
        background = drawable(R.drawable.bg_stream_message_item)
        // LinkMovementMethod is what sends taps to UserClickSpan.
        movementMethod = LinkMovementMethod.getInstance()
        // Skips loading the font in the layout editor preview.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        }
    }

    fun bind(listItem: StreamNewMessageListItem) {
        // For any of the listed roles, a long press shows and copies a string with the userId and
        // consumes the press. Otherwise it returns false so the press passes on.
        setOnLongClickListener {
            if (AccountManager.isModerator || AccountManager.isBroadcaster || AccountManager.isBlockStreams ||
                AccountManager.isExaminator || AccountManager.isSupervisor) {
                val string = "Скопировано в буфер обмена\nuserId: ${listItem.userId}"

                toast(string)
                copyToClipboard(string)
                return@setOnLongClickListener true
            }

            return@setOnLongClickListener false
        }

        val spanBuilder = DraweeSpanStringBuilder()
        val hasBeginIcon = appendBeginIcon(spanBuilder, listItem)
        var userSpanEnd = 0

        // Each branch returns the user who gets the click span and sets userSpanEnd to the end of
        // the nickname. Other item types return null and get no click span.
        val user = when (listItem) {
            is StreamNewMessageListItem.UserMessage -> {
                val user = listItem.user
                spanBuilder.append(Formatter.formatNickname(context, user))
                userSpanEnd = spanBuilder.length
                spanBuilder.append(" ")
                spanBuilder.append(listItem.text.color(listItem.textColor))
                user
            }
            is StreamNewMessageListItem.SystemMessage -> {
                val user = listItem.user
                spanBuilder.append(listItem.text.color(listItem.textColor))
                // Only the first placeholder is replaced. For example, with an avatar plus space
                // in front, "%username joined" gives index 2. The nickname "Bob" then sets
                // userSpanEnd to 5.
                val usernameKeyIndex = spanBuilder.indexOf(USERNAME_FORMAT_KEY)
                if (usernameKeyIndex != -1) {
                    val nickname = user?.let { Formatter.formatNickname(context, it) } ?: ""
                    spanBuilder.replace(usernameKeyIndex, usernameKeyIndex + USERNAME_FORMAT_KEY.length, nickname)
                    // userSpanEnd is the end of the inserted nickname.
                    userSpanEnd = usernameKeyIndex + nickname.length
                }
                user
            }
            is StreamNewMessageListItem.NewGiftMessage -> {
                val user = listItem.giftInfo.gift.user
                spanBuilder.append(Formatter.formatNickname(context, user))
                userSpanEnd = spanBuilder.length
                spanBuilder.append(" ")

                // Both format arguments are empty, so the result is the template's own wording,
                // trimmed of the spaces left around the blanks.
                val usernameText = resources.getString(R.string.streams_gift_sent, "", "").trim()
                spanBuilder.append(usernameText.color(listItem.textColor))
                spanBuilder.append(" ")

                // The holder is shared across binds, so the controller is rebuilt only for a new
                // gift URL. Animations autoplay unless ToggleControl.isGovnoDevice is set.
                if (giftIconUri != listItem.giftInfo.gift.iconUrl) {
                    giftIconUri = listItem.giftInfo.gift.iconUrl
                    giftIconDraweeHolder.controller = Fresco.newDraweeControllerBuilder()
                        .setUri(listItem.giftInfo.gift.iconUrl)
                        .setAutoPlayAnimations(!ToggleControl.isGovnoDevice)
                        .build()
                }
                val giftIconSizePx = spanBuilder.dp(17)
                spanBuilder.appendIcon(giftIconSizePx, giftIconSizePx, giftIconDraweeHolder)
                spanBuilder.append(" ")
                spanBuilder.append(listItem.giftInfo.gift.title.color(listItem.textColor))

                // The combo count is shown only for more than one gift.
                if (listItem.giftInfo.count > 1) {
                    spanBuilder.append(" ")
                    spanBuilder.append(Formatter.formatComboCount(listItem.giftInfo.count).color(listItem.textColor))
                }

                if (listItem.withPrice) {
                    // The total is the unit price times the count. For example, price 10 and count
                    // 3 gives 30, which is formatted as stars.
                    val price = listItem.giftInfo.gift.price * listItem.giftInfo.count
                    val priceFormatted = CurrencyFormat.getFormattedStars(price.toFloat())
                    spanBuilder.append(" ")
                    spanBuilder.appendIcon(R.drawable.ic_star_13dp, spanBuilder.dp(13), spanBuilder.dp(13))
                    // A non-breaking space keeps the star icon and the price on the same line.
                    spanBuilder.append("\u00A0")
                    spanBuilder.append(priceFormatted.color(listItem.textColor))
                }

                user
            }
            else -> null
        }

        // LeadingMarginSpan.Standard takes the first-line margin, then the margin for the other
        // lines. Wrapped lines always use 9dp, and only the first line shrinks to 4dp next to an
        // avatar.
        val padding = if (hasBeginIcon) {
            LeadingMarginSpan.Standard(dp(START_PADDING_WITH_ICON_DP), dp(START_PADDING_WITHOUT_ICON_DP))
        } else {
            LeadingMarginSpan.Standard(dp(START_PADDING_WITHOUT_ICON_DP), dp(START_PADDING_WITHOUT_ICON_DP))
        }

        // The margin span covers the whole text, so it applies to every line.
        spanBuilder.setSpan(padding, 0, spanBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        if (user != null) {
            // The span starts at 0, so it also covers the avatar and any text before the nickname.
            // A system message without the placeholder leaves userSpanEnd at 0, giving an empty
            // span. min clamps the end to the text length.
            spanBuilder.setSpan(UserClickSpan(user), 0, min(userSpanEnd, spanBuilder.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Passing the builder lets the view attach the drawee holders so the icon images load and
        // draw.
        setDraweeSpanStringBuilder(spanBuilder)
        (background as? GradientDrawable)?.setColor(ColorStateList.valueOf(listItem.backgroundColor))
    }

    /**
     * Replaces the measured width with the widest laid-out line plus compound padding. The
     * background then hugs short messages instead of filling the width the parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        layout?.let {
            // ceil rounds fractional widths up. For example, lines of 120.3 and 80 px give 121
            // plus padding.
            val width = ceil(getMaxLineWidth(it)).toInt() + compoundPaddingLeft + compoundPaddingRight
            setMeasuredDimension(width, measuredHeight)
        }
    }

    /**
     * Returns 0 for a layout with no lines.
     */
    private fun getMaxLineWidth(layout: Layout): Float {
        var maxWidth = 0f
        val lineCount = layout.lineCount
        for (line in 0 until lineCount) {
            if (layout.getLineWidth(line) > maxWidth) {
                maxWidth = layout.getLineWidth(line)
            }
        }
        return maxWidth
    }

    /**
     * Tints the avatar placeholder with the user's colour at alpha 127 of 255, about half opacity.
     */
    private fun generateAvatarPlaceholder(userId: Long): Drawable {
        // mutate stops the colour change from reaching other drawables that share this resource's
        // state. The cast below requires the resource to be a GradientDrawable.
        val drawable = context.drawable(R.drawable.ic_stream_message_avatar_placeholder).mutate()
        val usernameColor = ColorUtils.setAlphaComponent(Formatter.getUserColor(context, userId), 127)
        return (drawable as GradientDrawable).apply {
            setColor(ColorStateList.valueOf(usernameColor))
        }
    }

    /**
     * Returns whether an avatar was appended, which bind uses to pick the first-line margin. A
     * null or empty URL appends nothing.
     */
    private fun appendBeginIcon(spanBuilder: DraweeSpanStringBuilder, listItem: StreamNewMessageListItem): Boolean {
        if (listItem.beginIconUrl != null && listItem.beginIconUrl!!.isNotEmpty()) {
            if (beginIconUri != listItem.beginIconUrl) {
                beginIconUri = listItem.beginIconUrl
                beginIconDraweeHolder.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(listItem.beginIconUrl)
                    .setAutoPlayAnimations(!ToggleControl.isGovnoDevice)
                    .build()
            }

            // The placeholder is set only when the item has a userId. Otherwise the previous
            // placeholder on the shared hierarchy stays.
            listItem.userId?.let {
                beginIconDraweeHierarchy.setPlaceholderImage(generateAvatarPlaceholder(it.toLong()))
            }

            val sizePx = spanBuilder.dp(20)
            spanBuilder.appendIcon(sizePx, sizePx, beginIconDraweeHolder)
            spanBuilder.append(" ")
            return true
        }
        return false
    }

    private fun DraweeSpanStringBuilder.appendIcon(resId: Int, width: Int, height: Int): DraweeSpanStringBuilder {
        val uri = "res:///$resId"
        return appendIcon(width, height, generateDraweeHolder(uri))
    }

    private fun DraweeSpanStringBuilder.appendIcon(
        width: Int,
        height: Int,
        drawable: DraweeHolder<GenericDraweeHierarchy>
    ): DraweeSpanStringBuilder {
        // One extra character for image span
        append("\u00A0")
        // The image span replaces the non-breaking space just appended, at length - 1, and is
        // centred on the line.
        setImageSpan(drawable, length - 1, width, height, true, BetterImageSpan.ALIGN_CENTER)
        return this
    }

    /**
     * Unlike the avatar and gift holders, these holders are not kept in fields. A new one is built
     * for each icon.
     */
    private fun generateDraweeHolder(uri: String): DraweeHolder<GenericDraweeHierarchy> {
        return DraweeHolder.create(
            GenericDraweeHierarchyBuilder.newInstance(resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build(),
            context
        ).apply {
            controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(!ToggleControl.isGovnoDevice)
                .build()
        }
    }

    inner class UserClickSpan(
        private val user: UserData
    ) : ClickableSpan() {

        override fun onClick(widget: View) {
            onUserClicks(user)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Overriding without super stops ClickableSpan from applying its link colour and
            // underline, so the nickname keeps the colours from Formatter.
            ds.isUnderlineText = false
        }
    }
}
