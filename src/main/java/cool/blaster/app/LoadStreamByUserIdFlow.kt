/*
 * Cold flow that loads a user's stream, passing the anonymous-viewer toggle, then seeds the likes
 * count and starts viewer refreshing for that stream id.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamData

import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class LoadStreamByUserIdFlow(private val userId: Long) : Flow<StreamData> by loadStreamByUserIdFlow(userId)

private fun loadStreamByUserIdFlow(userId: Long) = flow<StreamData> {
    /**
     * Clears the previous viewers data before the request, so stale values aren't shown while the
     * new stream loads.
     */
    StreamsManager.currentStreamViewersStorage.valueOrNull = null
    val data = StreamsManager.blasterApi.streamByUserId(userId, StreamsManager.toggleControl.isAnonymousViewer)
    emit(data)
    // Likes and viewer refresh start only after the stream has been delivered downstream
    StreamsManager.likesCount.trySendBlocking(data.id to data.likesCount)
    StreamsManager.startViewersRefreshLoop(data.id)
}
