/*
 * Wraps a likes flow so that collecting it passes each item through ObserveLikesFilterCollector,
 * which checks it against streamId.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamLikesData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveLikesFilter(
    private val source: Flow<StreamLikesData>,
    private val streamId: Long,
) : Flow<StreamLikesData> {
    override suspend fun collect(collector: FlowCollector<StreamLikesData>) {
        // Every collect call builds its own filtering collector.
        source.collect(ObserveLikesFilterCollector(collector, streamId))
    }
}
