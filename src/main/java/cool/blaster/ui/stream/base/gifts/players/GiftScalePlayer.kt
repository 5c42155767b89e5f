/*
 * Plays FILL and FULL_WIDTH gifts by showing the base player's WebP animation unchanged and only
 * changing how the view scales it, with the duration taken as loop length times loop count.
 */
package cool.blaster.ui.stream.base.gifts.players

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2

import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.ui.stream.base.gifts.players.base.BaseGiftWebPPlayer

class GiftScalePlayer(draweeView: SimpleDraweeView) :
    BaseGiftWebPPlayer<AnimatedDrawable2>(draweeView) {

    override fun getScaleType(): ScalingUtils.ScaleType {
        // FILL crops around the center and FULL_WIDTH stretches to fit the width; any other style
        // keeps the base scale type.
        return when (gift.style) {
            GiftStyle.FILL -> ScalingUtils.ScaleType.CENTER_CROP
            GiftStyle.FULL_WIDTH -> ScalingUtils.ScaleType.FIT_X
            else -> super.getScaleType()
        }
    }

    override fun isForGift(gift: StreamGiftData): Boolean {
        return gift.style == GiftStyle.FILL || gift.style == GiftStyle.FULL_WIDTH
    }

    override fun getTargetAnimatedDrawable(): AnimatedDrawable2 {
        return sourceAnimatedDrawable
    }

    override fun getDuration(): Long {
        // E.g. 2000 ms times 2 loops is 4000 ms; unlike the video player, speedFactor is not
        // divided in.
        return target.loopDurationMs * gift.loopCount
    }
}
