/*
 * Shows one gift entry in the stream list: avatar, nickname, gift icon, combo counter and a tiered
 * gradient background. bind sets everything from scratch. change applies only the differences, and
 * a count change updates the counter, fades the background to the new tier and pulses the counter.
 * All gradient updates go through the backgroundGradientColors setter, which writes into this
 * holder's own mutated drawable. Each running animator is stored so that a newer one can cancel it
 * first.
 */
package cool.blaster.ui.stream.base.gifts

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.stream.base.StreamUiComponentsHelper
import cool.blaster.ui.widget.drawable.RingDrawable
import cool.blaster.util.Formatter
import cool.blaster.util.clickable
import cool.blaster.util.dpF
import cool.blaster.util.drawable
import cool.blaster.util.inflate
import cool.blaster.util.rangeColor
import kotlinx.android.synthetic.main.item_stream_new_gift.*

class BasicGiftViewHolder(parentView: ViewGroup,
                          private val onUserClicked: (UserData) -> Unit,
                          private val onItemClicked: (StreamNewGiftInfo) -> Unit) :
    BaseViewHolder<StreamNewGiftInfo>(parentView.inflate(R.layout.item_stream_new_gift)) {

    private var backgroundColorAnimator: Animator? = null

    private var countAnimator: Animator? = null

    private val ringAvatarDrawable = RingDrawable()

    // mutate gives this row its own drawable state, so recolouring it does not recolour other
    // views that inflate the same resource.
    private val backgroundDrawable = context.drawable(R.drawable.bg_stream_new_gift).mutate() as GradientDrawable

    // The initial 0 to 0 is never pushed to the drawable, because the setter runs only on
    // assignment. animateComboBackground reads the current value as its starting colours.
    private var backgroundGradientColors: Pair<Int, Int> = 0 to 0
        set(value) {
            field = value
            backgroundDrawable.colors = intArrayOf(value.first, value.second)
        }

    private val counterYellowColor = Color.parseColor("#ffff15")

    init {
        // item is read when the click happens, so listeners set once here follow whichever item
        // was bound last.
        itemView.setOnClickListener { onItemClicked(item) }
        userAvatarDraweeView.setOnClickListener { onUserClicked(item.gift.user) }
        contentBackgroundView.background = backgroundDrawable
        userAvatarDraweeView.foreground = ringAvatarDrawable
        ringAvatarDrawable.firstBorderWidth = dpF(2)
        // This lets the clickable nickname span in titleText receive taps.
        titleText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bind(item: StreamNewGiftInfo) {
        bindUserPlace(item.userPlace)
        bindCounter(item.count)
        // Cancelling first stops an unfinished fade from a previous item from overwriting the
        // colours assigned next.
        backgroundColorAnimator?.cancel()
        backgroundGradientColors = StreamUiComponentsHelper.getGradientColorsByComboCount(context, item.count)
        userAvatarDraweeView.setImageURI(item.gift.user.avatarUrl)
        titleText.text = Formatter.formatNickname(context, item.gift.user).clickable(false) {
            onUserClicked(item.gift.user)
        }
        giftIconDraweeView.setWebpAnimation(item.gift.iconUrl, item.gift.iconUrl)
    }

    override fun change(oldItem: StreamNewGiftInfo, newItem: StreamNewGiftInfo) {
        // Only a count change animates: the text is updated at once, then the background fades and
        // the counter pulses.
        if (oldItem.count != newItem.count) {
            bindCounter(newItem.count)


            animateComboBackground(newItem.count)

            animateComboCounter()
        }

        if (oldItem.userPlace != newItem.userPlace) {
            bindUserPlace(newItem.userPlace)
        }
    }

    private fun bindUserPlace(place: Int) {
        topBadge.setImageDrawable(StreamUiComponentsHelper.userPlaceBadgeImage(context, place))
        ringAvatarDrawable.firstBorderColors = StreamUiComponentsHelper.userBorderColorsOfPlace(context, place)
    }

    private fun bindCounter(count: Int) {
        giftCountText.isVisible = true
        // A count of 1 shows white text with the shadow hidden. A count of 2 or more shows yellow
        // text with the shadow. isInvisible keeps the shadow's layout space.
        giftCountText.setTextColor(if (count < 2) Color.WHITE else counterYellowColor)
        giftCountShadowText.isInvisible = count < 2
        giftCountText.text = Formatter.formatComboCount(count) + " "
        giftCountShadowText.text = Formatter.formatComboCount(count) + " "
    }

    private fun animateComboCounter() {
        countAnimator?.cancel()
        countAnimator = StreamUiComponentsHelper.comboIncrementAnimationStart(giftCountText, giftCountShadowText)
    }

    private fun animateComboBackground(toCombo: Int) {
        // The old colours are captured before any frame reassigns the property, and the update
        // listener closes over this snapshot and newColors.
        val oldColors = backgroundGradientColors.copy()
        val newColors = StreamUiComponentsHelper.getGradientColorsByComboCount(context, toCombo)

        // A change within one tier, such as 12 to 13, skips the animation.
        if (oldColors == newColors) return

        this.backgroundColorAnimator?.cancel()

        // Over 300 ms the fraction runs from 0 to 1 and is passed to rangeColor for each gradient
        // end. Each frame's pair goes through the setter, so the drawable repaints every frame.
        this.backgroundColorAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener {
                val value = it.animatedValue as Float

                val startColor = rangeColor(oldColors.first, newColors.first, value)
                val endColor = rangeColor(oldColors.second, newColors.second, value)

                backgroundGradientColors = startColor to endColor
            }
        }
        this.backgroundColorAnimator?.start()
    }

    // This lets code outside the holder reach the main counter text view.
    fun getComboCountView(): View {
        return giftCountText
    }
}
