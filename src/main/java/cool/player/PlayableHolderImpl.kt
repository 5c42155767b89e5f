/*
 * Binds a pooled ExoPlayer, found by playerTag through ExoPlayerHelper, to a PlayerView held as
 * the first child of playerContainer in a RecyclerView item. init creates or reuses both,
 * configures the player once and prepares media only when the player's tag differs from mediaUrl.
 * play and pause act on whatever player the tag maps to and do nothing when there is none. release
 * removes the view and soft-releases the tag's player.
 */
package cool.player

import android.content.Context
import android.graphics.Color.TRANSPARENT
import android.net.Uri
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
import com.google.android.exoplayer2.ui.PlayerView

public abstract class PlayableHolderImpl(
    view: View
) : RecyclerView.ViewHolder(view), PlayableHolder {

    public abstract val playerTag: String

    public abstract val mediaUrl: Uri

    public abstract val playerContainer: FrameLayout

    /****************************************************************************
     *
     * public methods
     * */

    override fun init() {
        val context: Context = itemView.context.applicationContext
        val playerView = addPlayerView()
        preparePlayerView()
        // Returns early, with the view already added and styled, when the helper yields no player.
        val player = ExoPlayerHelper.getOrCreatePlayer(playerTag, context) ?: return
        if (!ExoPlayerHelper.isInited(player)) {
            player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            player.repeatMode = Player.REPEAT_MODE_OFF
        }
        // A pooled player may already be set up, but this view may be new, so it is always joined.
        playerView.player = player
        // A player already tagged with this URL is left as it is rather than prepared again.
        if (player.currentTag != mediaUrl) {
            player.prepare(ExoPlayerHelper.buildMediaSource(mediaUrl, mediaUrl))
        }
    }

    override fun play() {
        val player = ExoPlayerHelper.getPlayer(playerTag) ?: return
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        ExoPlayerHelper.resumePlayer(player)
    }

    override fun pause() {
        ExoPlayerHelper.pausePlayer(ExoPlayerHelper.getPlayer(playerTag))
    }

    override fun release() {
        removePlayerView()
        ExoPlayerHelper.softReleaseByTag(playerTag)
    }

    /****************************************************************************
     *
     * player view methods
     * */

    public fun preparePlayerView() {
        val playerView = getPlayerView() ?: return
        playerView.useController = false
        playerView.setShutterBackgroundColor(TRANSPARENT)
        playerView.setResizeMode(RESIZE_MODE_ZOOM)
    }

    private fun getPlayerView() = playerContainer.getChildAt(0) as? PlayerView

    private fun addPlayerView(): PlayerView {
        // An existing PlayerView is reused; otherwise a new one is appended to the container.
        return getPlayerView() ?: ExoPlayerHelper.createPlayerView(itemView.context).also {
            playerContainer.addView(it)
        }
    }

    private fun removePlayerView() {
        // All children are removed, so the next init builds a new PlayerView.
        playerContainer.removeAllViews()
    }
}
