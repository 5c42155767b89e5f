/*
 * Describes a gift player that tells whether it handles a gift, reports a duration and runs a gift
 * through prepare, play and stop.
 */
package cool.blaster.ui.stream.base.gifts.players.base

import cool.blaster.api.data.stream.StreamGiftData

interface GiftPlayer {

    val currentState: State

    fun isForGift(data: StreamGiftData): Boolean

    fun getDuration(): Long

    suspend fun prepare(data: StreamGiftData, speedFactor: Float)

    fun play()

    fun stop()

    enum class State {
        IDLE,
        PREPARING,
        PLAY
    }

}
