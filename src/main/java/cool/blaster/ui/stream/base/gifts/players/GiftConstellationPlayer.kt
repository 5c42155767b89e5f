/*
 * Plays constellation-style gifts by wrapping the base player's WebP animation in a
 * ConstellationAnimationDrawable built with the playback speed, and reports the length that
 * drawable computes.
 */
package cool.blaster.ui.stream.base.gifts.players

import com.facebook.drawee.view.SimpleDraweeView

import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.ui.stream.base.gifts.players.base.BaseGiftWebPPlayer
import cool.blaster.ui.widget.drawable.ConstellationAnimationDrawable

class GiftConstellationPlayer(draweeView: SimpleDraweeView) :
    BaseGiftWebPPlayer<ConstellationAnimationDrawable>(draweeView) {

    override fun isForGift(gift: StreamGiftData): Boolean {
        return gift.style == GiftStyle.CONSTELLATION
    }

    override fun getTargetAnimatedDrawable(): ConstellationAnimationDrawable {
        // Speed goes into the drawable, so getDuration reads its totalDuration instead of
        // multiplying loops here.
        return ConstellationAnimationDrawable(
            sourceAnimatedDrawable,
            speedFactor
        )
    }

    override fun getDuration(): Long {
        return target.totalDuration
    }
}
