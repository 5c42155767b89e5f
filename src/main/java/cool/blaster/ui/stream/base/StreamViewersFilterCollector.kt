package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamViewersData
import kotlinx.coroutines.flow.FlowCollector

class StreamViewersFilterCollector(
    private val collector: FlowCollector<StreamViewersData>,
    private val filterFlow: StreamViewersFilteredFlow
): FlowCollector<StreamViewersData> {

    /**
     * The shown stream is looked up per update, so switching streams takes effect without
     * recollecting.
     */
    override suspend fun emit(value: StreamViewersData) {
        // Only pass on viewer updates that belong to the currently shown stream
        if (value.streamId != filterFlow.viewModel.stream.value?.id) {
            return
        }
        collector.emit(value)
    }
}
