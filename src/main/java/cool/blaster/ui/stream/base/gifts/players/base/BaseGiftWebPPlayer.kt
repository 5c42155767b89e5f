/*
 * Plays an animated WebP gift inside a SimpleDraweeView. prepare loads the gift's image, then
 * wraps the drawable's animation backend in a delegate given the speed factor. It then asks the
 * subclass for the drawable that is actually shown. play sizes that drawable, shows it and starts
 * it, and stop undoes these steps before clearing the base state. prepare must complete before
 * play or stop, since both read lateinit fields that only prepare assigns.
 */
package cool.blaster.ui.stream.base.gifts.players.base

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

import androidx.core.view.isVisible

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2

import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.ui.stream.base.gifts.WebPSpeedFactorBackendDelegate
import cool.blaster.util.ImageUtil

abstract class BaseGiftWebPPlayer<Target>(
    val draweeView: SimpleDraweeView
) : BaseGiftPlayer() where Target : Drawable, Target : Animatable {

    /**
     * should not be used to drawing on view directly, because class state desynchronized
     * use [target] instead
     */
    lateinit var sourceAnimatedDrawable: AnimatedDrawable2

    lateinit var target: Target

    open fun getScaleType(): ScalingUtils.ScaleType = ScalingUtils.ScaleType.FIT_X

    override suspend fun prepare(data: StreamGiftData, speedFactor: Float) {
        super.prepare(data, speedFactor)

        // An imageUrl that is null or empty falls back to iconUrl.
        val imageSource = data.imageUrl.takeIf { !it.isNullOrEmpty() }
            ?: data.iconUrl

        sourceAnimatedDrawable =
            ImageUtil.loadAnimatedImageURL(draweeView.context, imageSource).apply {
                animationBackend = WebPSpeedFactorBackendDelegate(
                    backend = animationBackend,
                    speedFactor = speedFactor
                )
            }

        // Runs after sourceAnimatedDrawable is set, so the subclass can build its target from it.
        target = getTargetAnimatedDrawable()
    }

    override fun play() {
        super.play()
        draweeView.hierarchy?.actualImageScaleType = getScaleType()
        // Bounds copy the view's frame in its parent's coordinates, e.g. a view at left 0, top
        // 100, right 300, bottom 400 gives a 300 by 300 drawable.
        target.setBounds(
            draweeView.left,
            draweeView.top,
            draweeView.right,
            draweeView.bottom
        )
        draweeView.hierarchy?.setImage(target, 1f, true)
        draweeView.isVisible = true
        target.start()
    }

    override fun stop() {
        target.stop()
        draweeView.controller = null
        draweeView.isVisible = false
        // The base reset runs last, after the drawable is stopped and the view is hidden.
        super.stop()
    }

    abstract fun getTargetAnimatedDrawable(): Target

}
