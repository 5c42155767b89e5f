/*
 * Plays two gift styles through one fading, scaling drawable that wraps the base player's WebP
 * animation. The style picks where it is anchored and how far it scales, and the loop length times
 * the gift's loop count sets how long the drawable runs; getDuration reads that value back.
 */
package cool.blaster.ui.stream.base.gifts.players

import android.view.Gravity

import com.facebook.drawee.view.SimpleDraweeView

import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.ui.stream.base.gifts.players.base.BaseGiftWebPPlayer
import cool.blaster.ui.widget.drawable.FadeScaleAnimationDrawable

class GiftFadeScaleAnimationPlayer(draweeView: SimpleDraweeView) :
    BaseGiftWebPPlayer<FadeScaleAnimationDrawable>(draweeView) {

    override fun isForGift(gift: StreamGiftData): Boolean {
        return gift.style == GiftStyle.FULL_WIDTH_BOTTOM || gift.style == GiftStyle.CENTER_70
    }

    override fun getTargetAnimatedDrawable(): FadeScaleAnimationDrawable {
        // Only FULL_WIDTH_BOTTOM is anchored to the bottom; CENTER_70 falls to center.
        val gravity = when (gift.style) {
            GiftStyle.FULL_WIDTH_BOTTOM -> Gravity.BOTTOM
            else -> Gravity.CENTER
        }

        val scale = when (gift.style) {
            // CENTER_70 ends at 70 percent size; FULL_WIDTH_BOTTOM keeps full size.
            GiftStyle.CENTER_70 -> 0.7f
            else -> 1f
        }

        // For example 1500 ms per loop and 3 loops give 4500 ms; speed is passed separately, not
        // applied here.
        val duration = sourceAnimatedDrawable.loopDurationMs * gift.loopCount
        return FadeScaleAnimationDrawable(
            sourceAnimatedDrawable,
            duration,
            speedFactor,
            gravity,
            toScale = scale
        )
    }

    override fun getDuration(): Long {
        return target.duration
    }
}
