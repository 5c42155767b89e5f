/*
 * Plays rain-style gifts by seeding a RainAnimationDrawable with the base player's WebP animation
 * and a count scaled to the playback speed; the drawable's own total length becomes the gift's
 * duration.
 */
package cool.blaster.ui.stream.base.gifts.players

import com.facebook.drawee.view.SimpleDraweeView

import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.ui.stream.base.gifts.players.base.BaseGiftWebPPlayer
import cool.blaster.ui.widget.drawable.RainAnimationDrawable

class GiftRainPlayer(
    draweeView: SimpleDraweeView,
    private val defaultRainCount: Int
) : BaseGiftWebPPlayer<RainAnimationDrawable>(draweeView) {

    override fun isForGift(gift: StreamGiftData): Boolean {
        return gift.style == GiftStyle.RAIN
    }

    override fun getTargetAnimatedDrawable(): RainAnimationDrawable {
        val rainDrawable = RainAnimationDrawable(
            speedFactor
        )
        rainDrawable.setup(sourceAnimatedDrawable,
            (defaultRainCount / speedFactor).toInt()
        )
        return rainDrawable
    }

    override fun getDuration(): Long {
        return target.totalDuration
    }
}
