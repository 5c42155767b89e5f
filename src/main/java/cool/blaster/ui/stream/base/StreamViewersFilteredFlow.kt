/*
 * Wraps a viewers flow so collectors get only updates whose streamId matches the view model's
 * current stream id, which StreamViewersFilterCollector reads through viewModel.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamViewersData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamViewersFilteredFlow(
    private val source: Flow<StreamViewersData>,
    internal val viewModel: BaseStreamViewModel
) : Flow<StreamViewersData> {

    override suspend fun collect(collector: FlowCollector<StreamViewersData>) {
        source.collect(StreamViewersFilterCollector(collector, this))
    }
}
