package cool.player

import android.content.Context
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import cool.blaster.util.firstOrNull

class PlayerPool(
    private val maxCount: Int = DEFAULT_MAX_PLAYERS_COUNT,
    private val playerFactory: (Context) -> SimpleExoPlayer = { context ->
        SimpleExoPlayer
            .Builder(context)
            .build()
            .also {
                it.repeatMode = Player.REPEAT_MODE_OFF
                it.playWhenReady = true
            }
    },
) {

    private val playersHolder = mutableMapOf<String, SimpleExoPlayer>()
    fun isEmpty(): Boolean = playersHolder.isEmpty()

    fun getPlayerByTag(
        tag: String,
    ): SimpleExoPlayer? = playersHolder[tag]

    fun getOrCreate(
        tag: String,
        context: Context,
    ): SimpleExoPlayer? {

        // maybe it already has a player to draw the video with
        val existingPlayer = getPlayerByTag(tag)
        // A tag keeps its own player even if that player has become idle.
        if (existingPlayer != null)
            return existingPlayer

        // maybe some player are already free
        val availablePlayer = getAvailablePlayer()
        // Idle players are reused first, so the pool grows only when every player has a media
        // item.
        if (availablePlayer != null) {
            changePlayerTag(tag, availablePlayer)
            return availablePlayer
        }

        // maybe we have room to create a new player
        if (playersHolder.size < maxCount) {
            val newPlayer = createExoPlayer(context)
            playersHolder[tag] = newPlayer
            return newPlayer
        }

        // there is no room for new players and all others are busy
        return null
    }

    fun getAll(): Map<String, SimpleExoPlayer> = playersHolder.toMap()

    fun removePlayerByTag(tag: String) {
        playersHolder.remove(tag)
    }

    fun clearPool(
        filter: (Map.Entry<String, SimpleExoPlayer>) -> Boolean = { true },
    ) {
        // filter copies matching entries first, so removing keys in forEach doesn't touch the map
        // being iterated.
        playersHolder
            .filter { filter(it) }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                (playersHolder as MutableMap<String, SimpleExoPlayer?>)[it.key] = null
                playersHolder.remove(it.key)
            }
    }

    private fun createExoPlayer(context: Context): SimpleExoPlayer = playerFactory(context)

    private fun changePlayerTag(to: String, exoPlayer: SimpleExoPlayer) {
        playersHolder.firstOrNull { it.value == exoPlayer }?.key?.let { key ->
            playersHolder.remove(key)
            playersHolder[to] = exoPlayer
        }
    }

    // a player without a media item is not in use
    private fun getAvailablePlayer() = playersHolder
        .firstOrNull { it.value?.currentMediaItem == null }?.value
}
