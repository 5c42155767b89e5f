/*
 * Shows ExoPlayer video in a TextureView inside a zoom-mode aspect-ratio frame, and turns the
 * texture by hand to match the video. setPlayer moves the texture view and one shared
 * ComponentListener from the old player to the new one. When the player reports a video size, the
 * listener picks a rotation, stores it in textureViewRotation, redraws the texture transform and
 * resizes the frame. While that rotation is nonzero it also listens for layout changes and redraws
 * on each new size. First-frame and playback-state events go to the two public callbacks.
 */
package cool.player

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AdOverlayInfo
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.video.VideoListener

import cool.blaster.R
import cool.blaster.ui.widget.FrameLayout

class BlasterPlayerView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AdViewProvider {
    // The player attached by the last setPlayer call, or null; kept so the next call can detach
    // it.
    private var player: ExoPlayer? = null
    private val contentFrame: AspectRatioFrameLayout
    // Every attached player renders into this one texture; init puts it at index 0 of the content
    // frame, beneath the frame's other children.
    private val surfaceView: TextureView = TextureView(context)
    // Null when the inflated layout has no exo_overlay view, in which case getAdOverlayInfos
    // returns an empty list.
    private val overlayFrameLayout: android.widget.FrameLayout?

    private val componentListener: ComponentListener = ComponentListener()

    // When this is null or portrait (height greater than width), onVideoSizeChanged turns a
    // landscape or square video by 90 degrees.
    private var previewImageSize: Size? = null
    // Degrees last chosen in onVideoSizeChanged; onLayoutChange reads it to redraw the same
    // rotation after each layout.
    private var textureViewRotation = 0

    public var onRenderedFirstFrameListener: () -> Unit = {}
        set(value) {
            field = value
        }

    public var onPlayerStateChangedListener: (state: Int) -> Unit = { _ -> }
        set(value) {
            field = value
        }

    init {
        // Inflates into this view itself, so the content frame and overlay are found among its own
        // children below.
        LayoutInflater.from(context).inflate(R.layout.exoplayer_player, this)
        descendantFocusability = FOCUS_AFTER_DESCENDANTS

        // Content frame.
        contentFrame = findViewById(R.id.exo_content_frame)
        setResizeModeRaw(contentFrame, AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
        contentFrame.addView(surfaceView, 0)

        overlayFrameLayout = findViewById(R.id.exo_overlay)
    }

    override fun getAdViewGroup(): ViewGroup? {
        return null
    }

    override fun getAdOverlayInfos(): List<AdOverlayInfo> {
        val overlayInfos: MutableList<AdOverlayInfo> =
            ArrayList()
        if (overlayFrameLayout != null) {
            overlayInfos.add(AdOverlayInfo(overlayFrameLayout, AdOverlayInfo.PURPOSE_OTHER))
        }
        return overlayInfos
    }

    public fun setPreviewSize(previewImageSize: Size?) {
        this.previewImageSize = previewImageSize
    }

    public fun setPlayer(player: ExoPlayer?) {
        // Throws unless called on the main thread with a player, if any, whose application looper
        // is the main looper.
        Assertions.checkState(Looper.myLooper() == Looper.getMainLooper())
        Assertions.checkArgument(
            player == null || player.applicationLooper == Looper.getMainLooper()
        )
        // The old player is fully detached, including clearing the texture view, before the new
        // one takes the texture; passing null only detaches.
        val oldPlayer = this.player
        if (oldPlayer != null) {
            oldPlayer.removeListener(componentListener)
            val oldVideoComponent = oldPlayer.videoComponent
            if (oldVideoComponent != null) {
                oldVideoComponent.removeVideoListener(componentListener)
                oldVideoComponent.clearVideoTextureView(surfaceView)
            }
            val oldTextComponent = oldPlayer.textComponent
            oldTextComponent?.removeTextOutput(componentListener)
        }
        this.player = player
        if (player != null) {
            val newVideoComponent = player.videoComponent
            if (newVideoComponent != null) {
                newVideoComponent.setVideoTextureView(surfaceView)
                newVideoComponent.addVideoListener(componentListener)
            }
            val newTextComponent = player.textComponent
            newTextComponent?.addTextOutput(componentListener)
            player.addListener(componentListener)
        }
    }

    private fun onContentAspectRatioChanged(
        contentAspectRatio: Float,
        contentFrame: AspectRatioFrameLayout?,
        contentView: View?
    ) {
        if (contentFrame != null) {
            contentFrame.setAspectRatio(if (contentView is SphericalGLSurfaceView) 0f else contentAspectRatio)
        }
    }

    // Resets the texture to identity; textureViewRotation and the layout listener stay, so the
    // next layout of a rotated texture redraws the rotation.
    public fun clear() {
        surfaceView.setTransform(Matrix())
    }

    // Rotates the content about its centre, then scales it so the turned picture fills the view's
    // bounds again. The size is first rounded down to a multiple of 16; widths landing on 704 to
    // 736 become 720 and heights on 1264 to 1296 become 1280. Example: 1080 by 1920 becomes 1072
    // by 1920; at 90 degrees the mapped rect is 1920 by 1072, giving scales 1072/1920 (about 0.56)
    // and 1920/1072 (about 1.79).
    private fun applyTextureViewRotation(textureView: TextureView, textureViewRotation: Int) {
        var surfaceWidth = textureView.width
        var surfaceHeight = textureView.height

        while(surfaceWidth % 16 != 0) {
            surfaceWidth--
        }
        while(surfaceHeight % 16 != 0) {
            surfaceHeight--
        }

        if (704 <= surfaceWidth && 736 >= surfaceWidth) {
            surfaceWidth = 720
        }
        if (1264 <= surfaceHeight && 1296 >= surfaceHeight) {
            surfaceHeight = 1280
        }
        // A zero size or zero rotation resets to identity, which also keeps the scale below from
        // dividing by an empty rect.
        if (surfaceWidth == 0 || surfaceHeight == 0 || textureViewRotation == 0) {
            textureView.setTransform(null)
        } else {
            val transformMatrix = Matrix()
            val pivotX = surfaceWidth / 2f
            val pivotY = surfaceHeight / 2f
            transformMatrix.postRotate(textureViewRotation.toFloat(), pivotX, pivotY)
            val originalTextureRect = RectF(0f, 0f, surfaceWidth.toFloat(), surfaceHeight.toFloat())
            val rotatedTextureRect = RectF()
            transformMatrix.mapRect(rotatedTextureRect, originalTextureRect)
            transformMatrix.postScale(
                surfaceWidth / rotatedTextureRect.width(),
                surfaceHeight / rotatedTextureRect.height(),
                pivotX,
                pivotY
            )
            textureView.setTransform(transformMatrix)
        }
    }

    private fun setResizeModeRaw(aspectRatioFrame: AspectRatioFrameLayout, resizeMode: Int) {
        aspectRatioFrame.resizeMode = resizeMode
    }

    inner class ComponentListener : Player.EventListener, TextOutput,
        VideoListener, View.OnLayoutChangeListener {
        // TextOutput implementation
        override fun onCues(cues: List<Cue>) {}

        // VideoListener implementation
        override fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            // Zero dimensions give 1; otherwise the pixel aspect is folded in, so 1920 by 1080
            // with ratio 1 gives about 1.78.
            var videoAspectRatio =
                if (height == 0 || width == 0) 1f else width * pixelWidthHeightRatio / height

            val canAutoRotateSurface = previewImageSize?.let { it.height > it.width } ?: true
            // When auto-rotation is allowed, any landscape or square video gets 90 degrees and the
            // player's unapplied rotation is ignored; 1920 by 1080 with no preview size gives 90.
            val videoRotation =
                if (canAutoRotateSurface && height <= width) {
                    90
                } else {
                    unappliedRotationDegrees
                }

            // A quarter turn swaps width and height, so 1.78 becomes about 0.56.
            if (videoRotation == 90 || videoRotation == 270) {
                videoAspectRatio = 1 / videoAspectRatio
            }

            // The rotation is applied to the texture by hand; the layout change listener
            // re-applies it whenever the texture view is laid out again.
            if (textureViewRotation != 0) {
                // Removed only if a rotation was active, the sole case in which it was added, so
                // the listener is attached exactly while the rotation is nonzero.
                surfaceView.removeOnLayoutChangeListener(this)
            }
            textureViewRotation = videoRotation
            if (textureViewRotation != 0) {
                surfaceView.addOnLayoutChangeListener(this)
            }
            applyTextureViewRotation(surfaceView, textureViewRotation)
            onContentAspectRatioChanged(videoAspectRatio, contentFrame, surfaceView)
        }

        override fun onRenderedFirstFrame() {
            Log.d("MyPlayerViewLog", "onRenderedFirstFrame")
            onRenderedFirstFrameListener?.invoke()
        }

        // Player.EventListener implementation
        override fun onPositionDiscontinuity(reason: Int) {}
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            onPlayerStateChangedListener?.invoke(playbackState)
        }

        // OnLayoutChangeListener implementation
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Each layout pass reapplies the stored rotation using the view's new size.
            applyTextureViewRotation(view as TextureView, textureViewRotation)
        }

        fun onSingleTapUp(e: MotionEvent): Boolean = true
    }
}
