/*
 * Forwards only the likes data whose streamId equals the one given at construction and drops all
 * other items.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamLikesData
import kotlinx.coroutines.flow.FlowCollector

class ObserveLikesFilterCollector(
    private val downstream: FlowCollector<StreamLikesData>,
    private val streamId: Long,
) : FlowCollector<StreamLikesData> {
    override suspend fun emit(data: StreamLikesData) {
        // With streamId 5, data for stream 7 is skipped.
        if (data.streamId == streamId) {
            downstream.emit(data)
        }
    }
}
