package cool.blaster.app

import cool.blaster.api.data.stream.StreamLikesData
import kotlinx.coroutines.flow.flow

internal suspend fun StreamsManager.observeLikesRawLikes(
    streamId: Long,
    data: StreamLikesData,
) = run {
    // Sent at call time, even if the flow is never collected.
    likesCount.send(streamId to data.likesCount)
    flow {
        // One like was already shown locally, so it is not emitted again
        val alreadyLiked = (localLike.value != null)
        localLike.value = null
        repeat(data.counter - if (alreadyLiked) 1 else 0) {
            // Cycles through the emojis: counter 3 with two emojis emits first, second, first.
            emit(data.emojis[it % data.emojis.size])
        }
    }
}
