/*
 * Shows one incoming gift as a compact card: the sender's avatar inside a ring coloured by their
 * place, a place badge, a tappable nickname followed by the gift title, and a combo counter drawn
 * twice over a shadow copy. bind fills every part from a StreamNewGiftInfo. comboCountChange can
 * then be called again as the combo grows; it cross-fades the avatar and title backgrounds toward
 * the colours for the new count. Both sparkling animations are started and stopped only through
 * toggleAnimation.
 */
package cool.blaster.ui.stream.base.gifts

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isInvisible
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.helpers.Playable
import cool.blaster.ui.stream.base.StreamUiComponentsHelper
import cool.blaster.ui.widget.drawable.RingDrawable
import cool.blaster.util.Formatter
import cool.blaster.util.clickable
import cool.blaster.util.dpF
import cool.blaster.util.drawable
import cool.blaster.util.font
import cool.blaster.util.inflate
import cool.blaster.util.rangeColor
import kotlinx.android.synthetic.main.layout_gift_info.view.*

class StreamNewGiftInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), Playable {

    // Receives the gift's sender when either the avatar or the nickname span is tapped; while it
    // is null, taps do nothing.
    var onUserClicked: ((UserData) -> Unit)? = null

    private val ringAvatarDrawable = RingDrawable()
    // mutate() gives this view its own drawable state, so changing the gradient colours does not
    // affect other users of the same resource.
    private val avatarBackgroundDrawable =
        context.drawable(R.drawable.bg_gift_info_avatar).mutate() as GradientDrawable
    private val titleBackgroundDrawable =
        context.drawable(R.drawable.bg_stream_message_item).mutate() as GradientDrawable

    private var countAnimator: Animator? = null
    private var backgroundColorAnimator: Animator? = null
    // Last pair applied to both backgrounds, starting at 0 to 0; animateComboBackground uses it as
    // the start colour of each transition.
    private var backgroundGradientColors = 0 to 0

    init {
        inflate(R.layout.layout_gift_info, true)

        avatarRingView.background = ringAvatarDrawable
        avatarDraweeView.background = avatarBackgroundDrawable
        giftTitleText.background = titleBackgroundDrawable

        ringAvatarDrawable.firstBorderWidth = dpF(2)
        // Without LinkMovementMethod, the clickable nickname span inside giftTitleText would not
        // receive taps.
        giftTitleText.movementMethod = LinkMovementMethod.getInstance()

        // Skipped in the layout editor preview, where the WebP animation is not loaded.
        if (!isInEditMode) {
            sparkling1.setWebpAnimation(R.drawable.bg_sparkling)
            sparkling2.setWebpAnimation(R.drawable.bg_sparkling)
        }
    }

    private fun setBackgroundGradientColors(gradientColors: Pair<Int, Int>) {
        backgroundGradientColors = gradientColors
        // Converts the pair to a two-entry array, first colour then second, for the
        // GradientDrawable.
        avatarBackgroundDrawable.colors = gradientColors.toList().toIntArray()
        titleBackgroundDrawable.colors = gradientColors.toList().toIntArray()
    }

    fun bind(newGiftInfo: StreamNewGiftInfo) {
        avatarDraweeView.setImageURI(newGiftInfo.gift.user.avatarUrl)
        avatarDraweeView.setOnClickListener {
            onUserClicked?.invoke(newGiftInfo.gift.user)
        }

        // The nickname slot of the string is filled with an empty string, and the styled,
        // clickable nickname is prepended below instead.
        val giftTitle = resources.getString(R.string.streams_gift_sent, "", newGiftInfo.gift.title)
        val nickname = Formatter.formatNickname(context, newGiftInfo.gift.user, Int.MAX_VALUE)
            .font(ResourcesCompat.getFont(context, R.font.roboto_medium)!!)
        val spannableNickname = nickname.clickable(false) {
            onUserClicked?.invoke(newGiftInfo.gift.user)
        }
        giftTitleText.text = SpannableStringBuilder().append(spannableNickname).append(" ")
            .append(giftTitle)

        // Runs the count animation and background transition, then the final colours for the count
        // are also set directly below.
        comboCountChange(newGiftInfo.count)
        bindUserPlace(newGiftInfo.userPlace)

        setBackgroundGradientColors(
            StreamUiComponentsHelper.getGradientColorsByComboCount(
                context, newGiftInfo.count
            )
        )
    }

    fun comboCountChange(count: Int) {
        // isInvisible keeps the layout space. A count of 1 hides both texts, and 2 or more shows
        // them.
        giftCountText.isInvisible = count < 2
        giftCountShadowText.isInvisible = count < 2
        giftCountText.text = "${Formatter.formatComboCount(count)} "
        giftCountShadowText.text = "${Formatter.formatComboCount(count)} "

        // Cancelling first stops a rapid run of combo updates from stacking bounce animations on
        // the same texts.
        countAnimator?.cancel()
        countAnimator = StreamUiComponentsHelper.comboIncrementAnimationStart(
            giftCountText, giftCountShadowText
        )

        animateComboBackground(count)
    }

    private fun bindUserPlace(userPlace: Int) {
        userPlaceBadgeView.setImageDrawable(
            StreamUiComponentsHelper.userPlaceBadgeImage(
                context, userPlace
            )
        )
        ringAvatarDrawable.firstBorderColors = (
            StreamUiComponentsHelper.userBorderColorsOfPlace(
                context, userPlace
            )
        )
    }

    private fun animateComboBackground(count: Int) {
        // Snapshot taken before animating, because every animation frame overwrites
        // backgroundGradientColors.
        val prev = backgroundGradientColors.copy()
        val updated = StreamUiComponentsHelper.getGradientColorsByComboCount(context, count)
        // An unchanged colour pair, for example two counts in the same colour band, leaves any
        // running transition alone.
        if (prev == updated) {
            return
        }
        backgroundColorAnimator?.cancel()
        // Progress runs from 0 to 1 over 300 ms and is passed to rangeColor for each end of the
        // gradient, on every frame.
        backgroundColorAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener { valueAnimator ->
                val progress = valueAnimator.animatedValue as Float
                setBackgroundGradientColors(
                    rangeColor(prev.first, updated.first, progress) to
                            rangeColor(prev.second, updated.second, progress)
                )
            }
            start()
        }
    }

    // Playable hook that plays or pauses both sparkling animations together.
    override fun toggleAnimation(playing: Boolean) {
        sparkling1.toggleAnimationState(playing)
        sparkling2.toggleAnimationState(playing)
    }
}
