/*
 * Keeps ExoPlayer instances in two tag-keyed pools, one for regular players and one for stream
 * players, plus a single gift player held outside both pools. Stream players come from
 * createStreamPlayer through their pool, which is created with maxCount 2; regular players come
 * from the default pool. Stream volume follows the regular pool. Handing out a regular player
 * ducks every stream player that has a current media item and posts playerInstanceCreated, and
 * emptying the regular pool restores full volume and posts allPlayerInstancesDestroyed. Media
 * sources are progressive sources built over the app's data source factory, or over an RTMP
 * factory for streams.
 */
package cool.player

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator

import cool.ToggleControl
import cool.blaster.R
import cool.blaster.app.Application
import cool.blaster.app.NotificationCenter
import cool.player.rtmp.RtmpDataSourceFactory

object ExoPlayerHelper {
    private val playerPool: PlayerPool = PlayerPool()
    private val streamPlayerPool: PlayerPool = PlayerPool(maxCount = 2, ::createStreamPlayer)
    /**
     * Because the gift player sits outside both pools, hardReleaseAll and
     * hardReleaseAllStreamPlayers never reach it; only releaseStreamGiftPlayer releases it and
     * clears it.
     */
    private var streamGiftPlayer: SimpleExoPlayer? = null
    fun getStreamGiftPlayer(): SimpleExoPlayer? {
        return streamGiftPlayer
    }
    /**
     * playWhenReady is false, so the player stays paused after prepare until the caller resumes
     * it; the new instance replaces whatever reference was stored before.
     */
    fun createGiftPlayer(context: Context):SimpleExoPlayer {
        val exoPlayer = SimpleExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = false
        }
        streamGiftPlayer = exoPlayer
        return exoPlayer
    }
    /**
     * Does nothing if no gift player exists; clearing the reference afterwards makes
     * getStreamGiftPlayer return null instead of a released player.
     */
    fun releaseStreamGiftPlayer() {
        streamGiftPlayer?.apply {
            playWhenReady = false
            stop(true)
            release()
        }
        streamGiftPlayer = null
    }
    /**
     * Ducking and the notification run on every call, even when the tag already had a player;
     * stream players without a current media item keep their volume.
     */
    fun getOrCreatePlayer(tag: String, context: Context): SimpleExoPlayer? {
        val exoplayerDedicated = playerPool.getOrCreate(tag, context)
        // Active stream players drop to background volume while a regular player is in use
        streamPlayerPool.getAll().values.filterNotNull().filter { it.currentMediaItem != null }.forEach {
            it.volume = MIN_STREAM_VOLUME
        }
        // playerInstanceCreated is always posted together with ducking stream volume, and
        // allPlayerInstancesDestroyed with restoring it.
        NotificationCenter.postNotification(NotificationCenter.playerInstanceCreated)
        return exoplayerDedicated
    }
    /**
     * Only looks up the player, never creates one, so the result is null when no stream player has
     * this tag.
     */
    fun getStreamPlayer(tag: String): SimpleExoPlayer? {
        return streamPlayerPool.getPlayerByTag(tag)
    }
    fun getPlayer(tag: String): SimpleExoPlayer? {
        val exoplayer = playerPool.getPlayerByTag(tag)
        // Both branches return the same player; ducking and playerInstanceCreated happen only while
        // the regular pool holds entries.
        if(!playerPool.isEmpty()) {
            streamPlayerPool.getAll().values.filterNotNull().filter { it.currentMediaItem != null }.forEach {
                it.volume = MIN_STREAM_VOLUME
            }
            NotificationCenter.postNotification(NotificationCenter.playerInstanceCreated)
            return exoplayer
        }
        return exoplayer
    }
    /**
     * The Uri passed as tag is stored on the MediaItem and can later be read back from the
     * player's currentMediaItem.
     */
    fun buildMediaSource(fileUri: Uri, tag: Uri): MediaSource {
        val mediaItem = MediaItem.Builder().setTag(tag).setUri(fileUri).build()
        return ProgressiveMediaSource.Factory(Application.dataSourceFactory).createMediaSource(mediaItem)
    }

    /**
     * Every regular player is stopped with reset and released before the pool is cleared, so no
     * released player remains reachable by its tag.
     */
    fun hardReleaseAll(notifyEvents:Boolean = true) {
        playerPool.getAll().values.filterNotNull().forEach {
            it.stop(true)
            it.release()
        }
        playerPool.clearPool()
        streamPlayerPool.getAll().values.filterNotNull().filter { it.currentMediaItem != null }.forEach {
            it.volume = MAX_STREAM_VOLUME
        }
        // With notifyEvents false only the allPlayerInstancesDestroyed post is skipped; stream
        // volume is still restored.
        if (notifyEvents) {
            NotificationCenter.postNotification(NotificationCenter.allPlayerInstancesDestroyed)
        }
    }

    /**
     * Unlike hardReleaseAll, this changes no volume and posts no notification.
     */
    fun hardReleaseAllStreamPlayers() {
        streamPlayerPool.getAll().values.filterNotNull().forEach {
            it.stop(true)
            it.release()
        }
        streamPlayerPool.clearPool()
    }

    /**
     * pausePlayer accepts null, so null entries in the pool are simply ignored.
     */
    fun pauseAll() {
        val exoplayerDedicated = playerPool.getAll()
        exoplayerDedicated.values.forEach { exoPlayer ->
            pausePlayer(exoPlayer)
        }
    }

    /**
     * Only players that are not in STATE_IDLE are resumed, so a player that was stopped or never
     * prepared is not set to play when ready.
     */
    fun resumeAll() {
        val exoplayerDedicated = playerPool.getAll()
        exoplayerDedicated.values.forEach { exoPlayer ->
            if(isInited(exoPlayer)) {
                resumePlayer(exoPlayer)
            }
        }
    }

    fun buildFakeMediaSource(videoUrl: Uri, playerTag: String): MediaSource {
        val url = videoUrl.toString()
        val lastIndexOf = url.lastIndexOf("/")
        val fakeUrl = if (lastIndexOf >= 0) {
            val t1 = url.substring(0, lastIndexOf)
            val t2 = url.substring(lastIndexOf + 1, url.length)
            "${t1}/fake_$playerTag/$t2"
        } else {
            "https://fake.com/fake_$playerTag"
        }
        val mediaItem: MediaItem = MediaItem.Builder().setUri(fakeUrl).build()
        return ProgressiveMediaSource.Factory(Application.dataSourceFactory).createMediaSource(mediaItem)
    }

    /**
     * The emptiness check runs even when the tag is unknown, so calling this on an already empty
     * pool still restores stream volume and posts allPlayerInstancesDestroyed.
     */
    fun hardRelease(tag: String) {
        val exoplayerDedicated = playerPool.getPlayerByTag(tag)
        exoplayerDedicated?.apply {
            stop(true)
            release()
            playerPool.removePlayerByTag(tag)
        }
        if(playerPool.isEmpty()) {
            streamPlayerPool.getAll().values.filterNotNull().filter { it.currentMediaItem != null }.forEach {
                it.volume = MAX_STREAM_VOLUME
            }
            NotificationCenter.postNotification(NotificationCenter.allPlayerInstancesDestroyed)
        }
    }

    /**
     * Keeps every regular player that still has a current media item and releases the ones that
     * have none, then restores stream volume if nothing is left.
     */
    fun hardReleaseAllExceptTheLatest() {
        playerPool.getAll()
            .filter { it.value?.currentMediaItem == null }
            .forEach {
            it.value?.apply {
                stop(true)
                release()
            }
            playerPool.removePlayerByTag(it.key)
        }
        playerPool.clearPool {
            it.value?.currentMediaItem == null
        }
        if(playerPool.isEmpty()) {
            streamPlayerPool.getAll().values.filterNotNull().filter { it.currentMediaItem != null }.forEach {
                it.volume = MAX_STREAM_VOLUME
            }
            NotificationCenter.postNotification(NotificationCenter.allPlayerInstancesDestroyed)
        }
    }

    /**
     * stop(true) resets each stream player, but the players stay in their pool and can be prepared
     * again, unlike after releaseStreamPlayerByTag.
     */
    fun stopAllStreamPlayers() {
        streamPlayerPool.getAll().values.filterNotNull().forEach {
            it.stop(true)
        }
    }

    /**
     * The loader checks whether to continue loading after every 262144 bytes, which is 256 KiB, of
     * RTMP data.
     */
    fun buildStreamSource(fileUri: Uri): MediaSource {
        val mediaItem = MediaItem.Builder().setTag(fileUri).setUri(fileUri).build()
        val mediaSource = ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
            .setContinueLoadingCheckIntervalBytes(262144)
            .createMediaSource(mediaItem)
        return mediaSource
    }

    /**
     * The layout is inflated with a null parent, so the caller must add the view to a hierarchy.
     * RESIZE_MODE_ZOOM fills the view by cropping, and keepContentOnPlayerReset leaves the last
     * frame visible after the player is reset.
     */
    fun createPlayerView(context: Context, player: SimpleExoPlayer? = null): PlayerView {
        val playerView = LayoutInflater.from(context).inflate(R.layout.view_exo_player,null) as PlayerView
        playerView.id = View.generateViewId()
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
        playerView.setUseController(false)
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.setPlayer(player)
        playerView.setKeepContentOnPlayerReset(true)
        playerView.requestFocus()
        return playerView
    }
    fun createBlasterPlayerView(context: Context, player: SimpleExoPlayer? = null): BlasterPlayerView {
        val playerView = BlasterPlayerView(context)
        playerView.id = View.generateViewId()
        playerView.setPlayer(player)
        playerView.requestFocus()
        return playerView
    }

    // stream exoPlayer
    fun createStreamExoplayer(context: Context, tag: String) = streamPlayerPool.getOrCreate(tag, context)

    /**
     * With the target buffer size unset and time thresholds given priority over size, buffer
     * durations alone decide how much data is loaded.
     */
    private fun createStreamPlayer(context: Context): SimpleExoPlayer {
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        var loadControlBuilder = DefaultLoadControl.Builder().setAllocator(allocator)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
        // Short fixed buffers unless the default buffering is toggled on
        if (ToggleControl.isUseStreamPlayerBufferDefault.not()) {
            // The values are, in order, minimum buffer, maximum buffer, buffer for playback and
            // buffer for playback after rebuffer, all 500 ms. Playback therefore starts or resumes
            // after half a second of data.
            loadControlBuilder = loadControlBuilder
                .setBufferDurationsMs(
                    500,
                    500,
                    500,
                    500
                )
        }
        val loadControl = loadControlBuilder.build()
        val exoPlayer = SimpleExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build().apply {
                repeatMode = Player.REPEAT_MODE_OFF
                // Unlike the gift player, a stream player starts playing as soon as it is
                // prepared.
                playWhenReady = true
            }
        return exoPlayer
    }

    /**
     * Removal from the pool happens only when a player was found for the tag; an unknown tag does
     * nothing.
     */
    fun releaseStreamPlayerByTag(tag: String) {
        streamPlayerPool.getPlayerByTag(tag)?.apply {
            playWhenReady = false
            stop(true)
            release()
            streamPlayerPool.removePlayerByTag(tag)
        }
    }
    fun stopStreamPlayerByTag(tag: String) {
        streamPlayerPool.getPlayerByTag(tag)?.apply {
            stop(true)
        }
    }
    /**
     * Only stops the player; it stays in the pool under its tag, and no volume change or
     * notification follows, unlike hardRelease.
     */
    fun softReleaseByTag(tag: String) {
        playerPool.getPlayerByTag(tag)?.apply {
            stop(true)
        }
    }

    fun pausePlayer(player: SimpleExoPlayer?) {
        player?.playWhenReady = false
    }

    fun pausePlayerByTag(tag:String) {
        val player = playerPool.getPlayerByTag(tag)
        pausePlayer(player)
    }

    fun resumePlayer(player: SimpleExoPlayer?) {
        player?.playWhenReady = true
    }

    fun resumePlayerByTag(tag:String) {
        val player = playerPool.getPlayerByTag(tag)
        resumePlayer(player)
    }

    fun stopPlayer(player: SimpleExoPlayer?) {
        player?.stop(true)
    }

    /**
     * STATE_IDLE covers players that were never prepared and players that were stopped, so both
     * count as not initialised.
     */
    fun isInited(player: SimpleExoPlayer?): Boolean {
        return player != null && player.playbackState != Player.STATE_IDLE
    }
    fun isPlaying(player: SimpleExoPlayer?): Boolean {
        return player?.isPlaying == true
    }

    fun getCurrentPosition(player: SimpleExoPlayer?): Long {
        return player?.currentPosition ?: 0
    }

    /**
     * Returns 0 for a null player; a non-null player can report C.TIME_UNSET while its duration is
     * unknown.
     */
    fun getDuration(player: SimpleExoPlayer?): Long {
        return player?.duration ?: 0
    }

    fun isLoading(player: SimpleExoPlayer?): Boolean {
        return player?.isLoading == true
    }

    private val extractorsFactory = DefaultExtractorsFactory()
    private val rtmpDataSourceFactory = RtmpDataSourceFactory()
    const val TAG_PREFIX_FEED = "feed_"
    const val TAG_PREFIX_IDEA = "idea_"
    const val TAG_PREFIX_IDEA_PROMO = "idea_promo_"
    const val TAG_PREFIX_USER = "user_"

    private const val MAX_STREAM_VOLUME = 1f
    /**
     * Stream players play at 30% volume while any regular player is in use.
     */
    private const val MIN_STREAM_VOLUME = 0.3f

    /**
     * The volume is recomputed from the pool state, and one of the two notifications is posted on
     * every call, even when the state has not changed.
     */
    fun updateStreamPlayerVolume() {
        val volume = if (playerPool.isEmpty()) {
            NotificationCenter.postNotification(NotificationCenter.allPlayerInstancesDestroyed)
            MAX_STREAM_VOLUME
        } else {
            NotificationCenter.postNotification(NotificationCenter.playerInstanceCreated)
            MIN_STREAM_VOLUME
        }
        streamPlayerPool.getAll().values.filterNotNull().filter { it.currentMediaItem != null }.forEach {
            it.volume = volume
        }
    }
}
