/*
 * Narrows upstream viewer count updates to the stream on screen. Each collect call wraps the
 * caller's collector in a new ViewersCountFilterCollector, which reads the current stream id
 * through factory's view model.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamViewersCountData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ViewersCountFilterFlow(
    private val upstream: Flow<StreamViewersCountData>,
    val factory: ViewersCountLiveDataFactory,
) : Flow<StreamViewersCountData> {

    override suspend fun collect(collector: FlowCollector<StreamViewersCountData>) {
        upstream.collect(ViewersCountFilterCollector(collector, this))
    }
}
