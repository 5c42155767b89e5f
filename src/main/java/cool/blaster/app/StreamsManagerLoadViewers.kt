package cool.blaster.app

import cool.blaster.api.data.stream.StreamViewersData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun StreamsManager.loadViewers(streamId: Long): Flow<StreamViewersData> = flow {
    // The response is tagged with the stream it was requested for
    val data = blasterApi.streamViewers(streamId)
        .copy(streamId = streamId)
    // The collector gets the data before the stored viewers change.
    emit(data)
    // Skipped if the collector throws or cancels during emit.
    currentStreamViewersStorage.value = data
}
