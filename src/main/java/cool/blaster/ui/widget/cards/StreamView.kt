/*
 * A rounded card that plays a live stream through an ExoPlayer taken from ExoPlayerHelper, keyed
 * by the user id as a string tag, with a cover image layered above the video. startPlayer stores
 * the uri and the user id, stops any player under that tag and attaches a new one that sends its
 * callbacks back to this view. pause only detaches the player, and resume reattaches the helper's
 * player for the tag, building a new one only if none exists. The cover is shown when a player is
 * stopped and hidden once the first video frame renders. Player errors and stalls call reconnect,
 * which prepares the same stream source again, except for the RTMP error code -3, which goes to
 * the error callback. Buffering is reported to the loading callback, and the lifecycle event
 * ON_DESTROY stops the tagged player and clears the cover.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View

import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener

import cool.ToggleControl
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dpF
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.radius
import cool.player.ExoPlayerHelper

import kotlin.LazyThreadSafetyMode

import net.butterflytv.rtmp_client.RtmpClient

class StreamView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Player.EventListener, VideoListener, LifecycleEventObserver {

    /**
     * Both views are lazy, but init forces them through addView, and the image sits above the
     * player because of z = 10.
     */
    private val playerView: PlayerView by lazy(LazyThreadSafetyMode.NONE) { ExoPlayerHelper.createPlayerView(context) }
    private val imageView: SimpleDraweeView by lazy(LazyThreadSafetyMode.NONE) {
        SimpleDraweeView(context).apply {
            id = View.generateViewId()
            z = 10f

            hierarchy.setFadeDuration(0)
            hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
        }
    }
    /**
     * A single builder is shared by every setImage call, and reset() clears its earlier settings
     * before each use.
     */
    private val controllerBuilder = Fresco.newDraweeControllerBuilder()

    private var onLoadingChanges: ((isLoading: Boolean) -> Unit)? = null

    private var isLoading = false

    /**
     * lastMainUri lets setImage skip reloading the same cover, and ON_DESTROY sets it to null so
     * the next setImage loads again.
     */
    private var lastMainUri: Uri? = null
    private var imageUri: Uri? = null

    private var onOpenConnectStreamError: (() -> Unit)? = null

    /**
     * The tag of the current stream in ExoPlayerHelper, kept for the cleanup on ON_DESTROY; it
     * stays 0 until startPlayer runs.
     */
    private var userId: Long = 0

    init {
        addView(playerView)
        addView(imageView)

        radius(dpF(10f))
    }

    /**
     * There is no backing field: a read returns null when the view has no player or has one of
     * another type, and assigning null detaches the view.
     */
    private var player: SimpleExoPlayer?
        get() = playerView.player as? SimpleExoPlayer
        set(value) {
            playerView.setPlayer(value)
        }

    private fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        onLoadingChanges?.invoke(isLoading)
    }

    /**
     * This only detaches the player from the view; nothing here stops or releases it, so resume
     * can fetch it again by tag.
     */
    fun pause() {
        player = null
    }

    /**
     * The userId is used for the lookup but is stored only if startPlayer runs; with no existing
     * player and no stored streamUri, nothing is attached.
     */
    fun resume(isMute: Boolean, userId: Long) {
        player = ExoPlayerHelper.getStreamPlayer(userId.toString())
        if (player == null && streamUri != null) {
            startPlayer(streamUri!!, userId, isMute)
        }
    }

    var streamUri: Uri? = null

    /**
     * The order matters: stopPlayer shows the cover and stops any old player with the same tag
     * before a new one is created under it. For example, userId 42 stops and then creates the
     * player tagged "42". When isMute is true, ExoPlayerHelper.hardReleaseAll runs first.
     */
    fun startPlayer(uri: Uri, userId: Long, isMute: Boolean) {
        streamUri = uri
        this.userId = userId
        stopPlayer(userId)
        if (isMute) {
            ExoPlayerHelper.hardReleaseAll(false)
        }
        val start = System.currentTimeMillis()
        // createStreamExoplayer may return null, which leaves the view without a player; otherwise
        // this view gets the player and video callbacks, and playback starts as soon as the source
        // is ready.
        val preparedPlayer = ExoPlayerHelper.createStreamExoplayer(context, userId.toString())?.apply {
            addListener(this@StreamView)
            addVideoListener(this@StreamView)
            prepare(ExoPlayerHelper.buildStreamSource(uri))
            playWhenReady = true
        }
        player = preparedPlayer
        // Logs how many milliseconds it took to create and attach the player.
        logd(this, "StreamView", "endCreatePlayerTime: ${System.currentTimeMillis() - start}")
    }

    fun stopPlayer(userId: Long) {
        imageView.isVisible = true
        ExoPlayerHelper.stopStreamPlayerByTag(userId.toString())
        player = null
    }

    /**
     * This is true only while playback advances with play requested and no buffering; a missing
     * player gives false.
     */
    fun isPlaying() = player?.run {
        isPlaying && playWhenReady && playbackState != Player.STATE_BUFFERING
    } ?: false

    fun setImage(main: Uri?, backgroundColor: Int? = null, onCoverLoaded: (() -> Unit)? = null) {
        imageView.isVisible = true
        // The same uri as last time keeps the current cover and still makes it visible, but
        // onCoverLoaded is not called in that case.
        if (lastMainUri == main) {
            return
        }
        // A null backgroundColor becomes color 0, a fully transparent placeholder and failure
        // drawable.
        imageView.hierarchy.setPlaceholderImage(ColorDrawable(backgroundColor ?: 0))
        imageView.hierarchy.setFailureImage(ColorDrawable(backgroundColor ?: 0))
        lastMainUri = main
        imageUri = main
        // When the toggle is off, the uris are still recorded but no request is made, so the old
        // controller stays in place.
        if (ToggleControl.isDisplayPreviewCard) {
            imageView.controller = controllerBuilder.reset().apply {
                setImageRequest(ImageRequestBuilder.newBuilderWithSource(main).apply {
                    setRequestPriority(Priority.HIGH)
                }.build())
                // Passing the old controller lets Fresco reuse it where it can.
                setOldController(imageView.controller)
                setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    override fun onFailure(id: String?, throwable: Throwable?) {}

                    override fun onFinalImageSet(
                        id: String?,
                        imageInfo: ImageInfo?,
                        animatable: Animatable?
                    ) {
                        // onCoverLoaded fires only when a final image arrives with its info;
                        // failures are ignored.
                        if (imageInfo != null) onCoverLoaded?.invoke()
                    }
                })
            }.build()
        }
    }

    /**
     * The cover is hidden only once real video has been drawn, so the view never shows an empty
     * frame between stopPlayer and playback.
     */
    override fun onRenderedFirstFrame() {
        imageView.isVisible = false
    }

    /**
     * LifecycleEventObserver
     */

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                logd(this, "StreamView", "onResume")
            }
            Lifecycle.Event.ON_PAUSE -> {
                logd(this, "StreamView", "onPause")

            }
            Lifecycle.Event.ON_STOP -> {
                logd(this, "StreamView", "onStop")

            }
            // The uri and the drawables are cleared so that a later setImage with the same uri
            // reloads it and is not skipped.
            Lifecycle.Event.ON_DESTROY -> {
                logd(this, "StreamView", "onDestroy")
                ExoPlayerHelper.stopStreamPlayerByTag(userId.toString())
                lastMainUri = null
                imageView.hierarchy.setPlaceholderImage(null)
                imageView.hierarchy.setFailureImage(null)
                imageView.setImageURI("")
                imageView.isVisible = false
            }
            else -> {}
        }
    }

    /**
     * Loading callbacks
     */

    fun doOnLoadingChanges(doOnLoadingChanges: (isLoading: Boolean) -> Unit) {
        // Only one callback is kept, and the new one is called at once with the current state, so
        // a late subscriber still learns about ongoing buffering.
        onLoadingChanges = doOnLoadingChanges
        doOnLoadingChanges.invoke(isLoading)
    }

    fun doOnOpenConnectStreamError(doOnOpenConnectStreamError: () -> Unit) {
        onOpenConnectStreamError = doOnOpenConnectStreamError
    }

    /**
     * ExoPlayer callbacks
     */


    override fun onPlayerError(error: ExoPlaybackException) {
        loge(this, "PLAYER ERROR", error.toString(), error)
        val cause = error.cause
        // An RTMP error with code -3 is handed to the caller and not retried, while every other
        // error prepares the source again.
        if (cause is RtmpClient.RtmpIOException && cause.errorCode == -3) {
            onOpenConnectStreamError?.invoke()
        } else {
            reconnect()
        }
        super.onPlayerError(error)
    }

    fun reconnect() {
        // The existing player is prepared with a new source for the same uri; without a player or
        // a stored uri, only the log line runs.
        if (streamUri != null) {
            player?.prepare(ExoPlayerHelper.buildStreamSource(streamUri!!))
        }
        logd(this, "StreamView", "Stream reconnect")
    }

    fun updateVolume(volume: Float) {
        player?.volume = volume
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        // A stop while play is still requested and nothing is loading counts as a stall and
        // triggers reconnect; a stop with playWhenReady false is left alone.
        if (!isPlaying && player?.playWhenReady == true && player?.isLoading == false) {
            reconnect()
        }
        logd(
            this,
            "StreamView",
            "onIsPlayingChanged: Current tag: ${player?.currentTag} Is playing: $isPlaying; " +
                    "Is play: ${player?.playWhenReady}; isLoading: ${player?.isLoading}"
        )
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Loading is true only in STATE_BUFFERING; the idle, ready and ended states all report
        // false.
        setLoading(playbackState == Player.STATE_BUFFERING)
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        super.onSurfaceSizeChanged(width, height)
    }

    override fun onVideoSizeChanged(
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
    }
}
