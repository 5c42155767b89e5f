/*
 * Loads animated images and controls their playback. setWebpAnimation records the wanted state in
 * playing and playOnce, then builds a new controller whose listener calls applyAnimationState once
 * the final image is set. toggleAnimationState updates the same two fields and applies them right
 * away. applyAnimationState does nothing until an animatable exists, so a toggle made before
 * loading finishes is kept and applied on arrival. For AnimatedDrawable2, one-loop play wraps the
 * backend in OneLoopBackend, and turning it off unwraps it again.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.fresco.animation.backend.AnimationBackend
import com.facebook.fresco.animation.backend.AnimationBackendDelegate
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest

/**
 * Fresco's SimpleDraweeView that also loads animated WebP images and starts or stops them.
 */
open class SimpleDraweeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : com.facebook.drawee.view.SimpleDraweeView(context, attrs, defStyleAttr) {

    /**
     * This defaults to true, so a view whose state was never set plays its animation.
     */
    private var playing = true
    private var playOnce = false

    /**
     * Loads [url], showing [placeholderUrl] until it arrives. The animation starts on load unless
     * [autoPlay] is false; [playOnce] stops it after one loop.
     */
    fun setWebpAnimation(
        url: String?,
        placeholderUrl: String? = null,
        playOnce: Boolean = false,
        autoPlay: Boolean = true
    ) {
        this.playOnce = playOnce
        playing = autoPlay
        val builder = Fresco.newDraweeControllerBuilder()
        // With a null placeholderUrl no low-res request is set and only the main image loads.
        placeholderUrl?.let { ImageRequest.fromUri(it) }?.let { builder.setLowResImageRequest(it) }
        // Passing the current controller lets Fresco reuse it where it can, instead of keeping two
        // controllers.
        controller = builder
            .setUri(url)
            .setOldController(controller)
            .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    applyAnimationState()
                }
            })
            .build()
    }

    fun setWebpAnimation(resId: Int) {
        setWebpAnimation("res:///$resId")
    }

    /**
     * Starts or stops the loaded animation; a later load follows the same state.
     */
    fun toggleAnimationState(play: Boolean, playOnce: Boolean = this.playOnce) {
        playing = play
        this.playOnce = playOnce
        applyAnimationState()
    }

    private fun applyAnimationState() {
        // This returns early when nothing is loaded yet or the image is not animated; the wanted
        // state stays in the fields for the next load.
        val animatable = controller?.animatable ?: return
        if (animatable is AnimatedDrawable2) {
            val backend = animatable.animationBackend
            // The check on OneLoopBackend stops wrappers from stacking, so repeated toggles with
            // playOnce wrap the backend only once.
            if (playOnce && backend != null && backend !is OneLoopBackend) {
                animatable.animationBackend = OneLoopBackend(backend)
            } else if (!playOnce && backend is OneLoopBackend) {
                animatable.animationBackend = backend.animationBackend
            }
            if (playing && playOnce && !animatable.isRunning) {
                // A stopped one-loop animation is rewound before it starts, so it plays a full
                // loop again instead of stopping at once on its last frame.
                animatable.jumpToFrame(0)
            }
        }
        // Other kinds of animatable only get start or stop here; playOnce has no effect on them.
        if (playing) animatable.start() else animatable.stop()
    }

    private class OneLoopBackend(backend: AnimationBackend) : AnimationBackendDelegate<AnimationBackend>(backend) {
        /**
         * A loop count of 1 makes the drawable stop after a single pass.
         */
        override fun getLoopCount() = 1
    }
}
