/*
 * Shows a user's avatar inside up to two ring borders, plus an optional live-stream badge. The
 * init block inflates the layout and reads border widths, badge mode and card ring colours from
 * XML attributes. It then insets the image by the sum of both border widths. bind(UserData) loads
 * the image and hands the card and stream flags to the three-flag bind. That bind puts a new
 * RingDrawable on the background view on every call and chooses the badge visibility and ring
 * colours, checking stream first, then cards.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.drawable.ScalingUtils
import cool.blaster.api.data.UserData
import cool.blaster.app.R
import cool.blaster.ui.widget.drawable.RingDrawable
import cool.blaster.ui.widget.stream.StreamOnlineWaveView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.inflate
import cool.blaster.util.radius
import cool.blaster.util.use

class AvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Stays false when attrs is null, but the XML attribute defaults to true when attrs are
     * present.
     */
    private var isAvatarStreamWaveEnabled = false
    /**
     * Decides in bind(UserData) whether the animated or the static avatar URL is loaded.
     */
    private var useAnimatedAvatar = false
    /**
     * Pixel width of the outer ring; together with secondBorderWidth it sets the image inset, e.g.
     * 2dp + 2dp gives a 4dp margin on each side.
     */
    private var firstBorderWidth = dp(2)
    private var secondBorderWidth = dp(2)
    /**
     * Only NORMAL and SMALL show a badge view; any mode except NONE also lets an online stream
     * switch the ring to the stream gradient.
     */
    private var streamStatusBadgeMode: StreamStatusBadgeMode = StreamStatusBadgeMode.NONE
    /**
     * Ring colours used when the user has unseen cards; one colorPrimary entry unless XML supplies
     * a list.
     */
    private var avatarUserCardsNotSeenBorderColors: IntArray = intArrayOf(
        resources.getColor(cool.blaster.R.color.colorPrimary)
    )
    /**
     * Ring colours used when all cards are seen; XML can replace the single gray entry.
     */
    private var avatarUserCardsAllSeenBorderColors: IntArray = intArrayOf(
        resources.getColor(cool.blaster.R.color.gray_old)
    )

    enum class StreamStatusBadgeMode {
        NORMAL, SMALL, ONLY_RING, NONE
    }

    init {
        // Inflation comes first because every findViewById below needs the child views.
        inflate(cool.blaster.R.layout.layout_avatar_view, true)

        // Attributes are read only when attrs is non-null; otherwise the field initialisers above
        // stay in effect.
        attrs?.use(context, R.styleable.AvatarView) {
            useAnimatedAvatar = getBoolean(R.styleable.AvatarView_draweeViewShouldUseAnimation, false)
            isAvatarStreamWaveEnabled = getBoolean(R.styleable.AvatarView_isStreamWaveEnabled, true)
            firstBorderWidth = getDimensionPixelOffset(
                R.styleable.AvatarView_firstBorderWidth,
                dp(2)
            )
            secondBorderWidth = getDimensionPixelOffset(
                R.styleable.AvatarView_secondBorderWidth,
                dp(2)
            )
            // The attribute value maps onto the enum, e.g. 1 gives SMALL; -1 (absent) or any
            // unknown value gives NONE.
            val streamStatusBadgeMode = getInt(R.styleable.AvatarView_streamStatusBadgeMode, -1)
            this@AvatarView.streamStatusBadgeMode = when (streamStatusBadgeMode) {
                0 -> StreamStatusBadgeMode.NORMAL
                1 -> StreamStatusBadgeMode.SMALL
                2 -> StreamStatusBadgeMode.ONLY_RING
                else -> StreamStatusBadgeMode.NONE
            }

            // Splits a comma-separated list into one colour per entry. Entries are not trimmed, so
            // each must be a string Color.parseColor accepts, or the constructor throws.
            getString(R.styleable.AvatarView_userCardsNotSeenColors)?.let {
                this@AvatarView.avatarUserCardsNotSeenBorderColors = it.split(",", ignoreCase = true).map { str -> Color.parseColor(str) }.toIntArray()
            }

            getString(R.styleable.AvatarView_userCardsSeenColor)?.let {
                this@AvatarView.avatarUserCardsAllSeenBorderColors = it.split(",", ignoreCase = true).map { str -> Color.parseColor(str) }.toIntArray()
            }
        }

        // Set once here from the attribute; bind never changes it.
        findViewById<StreamOnlineWaveView>(R.id.streamerOnlineAnimation).isEnabled = isAvatarStreamWaveEnabled
        findViewById<SimpleDraweeView>(R.id.draweeView).radius(dpF(50))
        findViewById<View>(R.id.avatarBackgroundView).radius(dpF(50))

        val draweeView = findViewById<SimpleDraweeView>(R.id.draweeView)
        // The margins must be set after the attributes are read, because totalBorderWidth depends
        // on both widths.
        val params = draweeView.layoutParams as LayoutParams
        val totalBorderWidth = firstBorderWidth + secondBorderWidth
        params.setMargins(totalBorderWidth, totalBorderWidth, totalBorderWidth, totalBorderWidth)
        draweeView.layoutParams = params
        // Clipping is turned off so children drawn beyond this view's bounds stay visible.
        clipToOutline = false
        clipChildren = false
        clipToPadding = false

        // In the layout editor, shows a placeholder image and a sample ring; the stream gradient
        // appears only when the badge mode is not NONE.
        if (isInEditMode) {
            val view = findViewById<SimpleDraweeView>(R.id.draweeView)
            view.hierarchy?.setPlaceholderImage(cool.blaster.R.drawable.ic_camera_interview_female_1, ScalingUtils.ScaleType.CENTER)
            bind(
                hasCards = true,
                unseenCards = true,
                isStreamOnline = this.streamStatusBadgeMode != StreamStatusBadgeMode.NONE
            )
        }
    }

    // Measured as a square: the width spec is used for both dimensions.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    /**
     * Loads the image first, then applies the ring and badge state from the same user.
     */
    fun bind(user: UserData) {
        if (useAnimatedAvatar) {
            // Passes both the animated and the static URL to the image view.
            findViewById<SimpleDraweeView>(R.id.draweeView).setWebpAnimation(user.avatarAnimatedUrl, user.avatarUrl)
        } else {
            findViewById<SimpleDraweeView>(R.id.draweeView)!!.setImageURI(user.avatarUrl)
        }
        bind(user.hasCards, user.unseenCards, user.isStreamOnline)
    }

    /**
     * Safe to call again; each call installs a new RingDrawable, so no ring state carries over
     * from an earlier bind.
     */
    fun bind(
        hasCards: Boolean,
        unseenCards: Boolean,
        isStreamOnline: Boolean,
    ) {
        val ringDrawable = RingDrawable()

        val backgroundView = findViewById<View>(R.id.avatarBackgroundView)
        backgroundView.background = ringDrawable
        ringDrawable.firstBorderWidth = firstBorderWidth.toFloat()
        ringDrawable.secondBorderWidth = secondBorderWidth.toFloat()
        val avatarStreamStatusNormalLayout = findViewById<FrameLayout>(R.id.avatarLiveLayout)
        // NORMAL shows only this layout and SMALL only the next one; ONLY_RING shows neither, yet
        // still gets the gradient ring.
        avatarStreamStatusNormalLayout.visibility = if (isStreamOnline && streamStatusBadgeMode == StreamStatusBadgeMode.NORMAL) View.VISIBLE else View.GONE
        val avatarStreamStatusSmallLayout = findViewById<StreamOnlineWaveView>(R.id.avatarStreamStatusSmall)
        avatarStreamStatusSmallLayout.visibility = if (isStreamOnline && streamStatusBadgeMode == StreamStatusBadgeMode.SMALL) View.VISIBLE else View.GONE
        // The second ring is always transparent here, so it only adds spacing between the image
        // and the first ring.
        ringDrawable.secondBorderColors = intArrayOf(Color.TRANSPARENT)
        // Stream wins over cards. Online with ONLY_RING gives the gradient even with unseen cards.
        // Offline with hasCards true and unseenCards false gives the all-seen colours. No cards
        // gives a transparent ring.
        ringDrawable.firstBorderColors = if (isStreamOnline && streamStatusBadgeMode != StreamStatusBadgeMode.NONE) {
            intArrayOf(
                Color.parseColor("#005aff"),
                Color.parseColor("#b358ff"),
                Color.parseColor("#ff29dc"),
                Color.parseColor("#bb46ff"),
                Color.parseColor("#004bff"),
                Color.parseColor("#23c2ff"))
        } else if (hasCards) {
            if (unseenCards) avatarUserCardsNotSeenBorderColors else avatarUserCardsAllSeenBorderColors
        } else intArrayOf(Color.TRANSPARENT)
    }

    /**
     * Forwards the play or pause request to the avatar image view.
     */
    fun toggleAnimationState(playing: Boolean) {
        findViewById<SimpleDraweeView>(R.id.draweeView)?.toggleAnimationState(playing)
    }

    /**
     * Sets the image fade-in duration on the avatar view's hierarchy.
     */
    fun setAvatarFadeDuration(duration: Int) {
        findViewById<SimpleDraweeView>(R.id.draweeView).hierarchy.fadeDuration = duration
    }
}
