/*
 * Keeps the state shared by gift players. prepare stores the gift and speed factor and moves to
 * PREPARING, play moves to PLAY, and stop returns to IDLE, drops the gift and resets the speed to
 * 1. Subclasses call these super methods so the state stays in step.
 */
package cool.blaster.ui.stream.base.gifts.players.base

import cool.blaster.api.data.stream.StreamGiftData

abstract class BaseGiftPlayer : GiftPlayer {

    private var _gift: StreamGiftData? = null

    var speedFactor = 1f
        private set

    final override var currentState: GiftPlayer.State = GiftPlayer.State.IDLE
        private set

    /**
     * Throws IllegalStateException if read before prepare or after stop.
     */
    val gift: StreamGiftData
        get() = checkNotNull(_gift) { "current state is idle" }

    override suspend fun prepare(data: StreamGiftData, speedFactor: Float) {
        _gift = data
        this.speedFactor = speedFactor
        currentState = GiftPlayer.State.PREPARING
    }

    override fun play() {
        currentState = GiftPlayer.State.PLAY
    }

    override fun stop() {
        currentState = GiftPlayer.State.IDLE
        _gift = null
        speedFactor = 1f
    }

}
