package cool.blaster.app

import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object ModerationManager {
    /**
     * Lazy, so NetworkModule is first touched on the first moderation call.
     */
    private val blasterApi: BlasterApi by lazy { NetworkModule.blasterApi }

    // Ban on stream for the given reason. Time in seconds
    fun streamBan(streamerId: Long, reasonId: Int, timeSec: Int): Flow<Unit> = flow {
        // Cold flow: the request runs on IO only when collected, emits once on success, and API
        // errors reach the collector.
        blasterApi.streamBan(streamerId, reasonId, timeSec)
        emit(Unit)
    }.flowOn(Dispatchers.IO)

    // Mute user on stream. Time in seconds
    fun muteOnStream(streamerId: Long, viewerId: Long, timeSec: Int): Flow<Unit> = flow {
        blasterApi.muteOnStream(streamerId, viewerId, timeSec)
        emit(Unit)
    }.flowOn(Dispatchers.IO)

    // Mute user on all streams. Time in seconds
    fun muteOnAll(viewerId: Long, timeSec: Int): Flow<Unit> = flow {
        blasterApi.muteOnAll(viewerId, timeSec)
        emit(Unit)
    }.flowOn(Dispatchers.IO)
}
