/*
 * Plays MP4 gift videos in a translucent GL view whose player is attached from outside. prepare
 * must run first: it loads the gift's URL, installs an alpha filter and suspends until the media
 * is ready or the player drops back to idle. play then shows the view and loops the video at the
 * gift speed, and stop resets the player and hides the view.
 */
package cool.blaster.ui.stream.base.gifts.players

import android.net.Uri
import android.view.View

import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.ui.stream.base.gifts.players.base.BaseGiftPlayer
import cool.player.ExoPlayerHelper
import cool.player.gl_filters.EPlayerTranslucentView
import cool.player.gl_filters.filter.AlphaFrameFilter

import kotlinx.coroutines.CompletableDeferred
import kotlin.math.roundToLong

class GiftVideoTranslucentPlayer(
    private val playerTranslucentView: EPlayerTranslucentView
) : BaseGiftPlayer() {
    /**
     * Looked up on each use; throws IllegalStateException while the view has no player attached.
     */
    private val exoPlayer: SimpleExoPlayer
        get() = checkNotNull(playerTranslucentView.player) { "player not set!" }

    init {
        // Hidden until play, so nothing shows between gifts.
        playerTranslucentView.visibility = View.GONE
    }

    override fun isForGift(gift: StreamGiftData): Boolean {
        return gift.media?.type == StreamGiftData.Media.Type.VIDEO_MP4
    }

    override suspend fun prepare(data: StreamGiftData, speedFactor: Float) {
        super.prepare(data, speedFactor)
        // A video gift without a URL fails preparation with IllegalStateException.
        val url = data.media?.url
            ?: throw IllegalStateException("video url can not by null")
        val mediaSource = ExoPlayerHelper.buildMediaSource(Uri.parse(url), Uri.parse(url))
        playerTranslucentView.glFilter = AlphaFrameFilter(AlphaFrameFilter.AlphaMaskPosition.LEFT)
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        exoPlayer.readyAwait()
    }

    override fun getDuration(): Long {
        // Real-time length, e.g. a 4000 ms video with 2 loops at speed 2 lasts 4000 ms.
        // Media that never got ready has no duration (a negative one), so the queue moves on.
        return (exoPlayer.duration.coerceAtLeast(0) * gift.loopCount / speedFactor).roundToLong()
    }

    override fun play() {
        super.play()
        playerTranslucentView.visibility = View.VISIBLE
        // Repeats without end; the gift's loop count only enters through getDuration.
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer.playWhenReady = false
        // Speed is applied as the playback rate, which is why getDuration divides by speedFactor.
        exoPlayer.playbackParameters = PlaybackParameters(speedFactor)
        exoPlayer.play()
    }

    override fun stop() {
        // Stops with reset so the loaded media is cleared before the next prepare sets a new
        // source.
        exoPlayer.stop(true)
        playerTranslucentView.visibility = View.GONE
        super.stop()
    }

    // Suspends until the player reaches the ready state.
    suspend fun SimpleExoPlayer.readyAwait() {
        // The listener below only fires on state changes, so an already ready player would
        // otherwise wait forever.
        if (playbackState == Player.STATE_READY) {
            return
        }
        val readyStateDeferrer = CompletableDeferred<Unit>()
        addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    readyStateDeferrer.complete(Unit)
                    // Removing itself keeps the listener from firing again for later gifts on the
                    // same player.
                    removeListener(this)
                } else if (state == Player.STATE_IDLE) {
                    // Back to idle means loading failed or was stopped, so ready will not come.
                    readyStateDeferrer.complete(Unit)
                    removeListener(this)
                }
            }
        })
        readyStateDeferrer.await()
    }

}
