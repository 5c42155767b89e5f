package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamViewersCountData

import kotlinx.coroutines.flow.FlowCollector

class ViewersCountFilterCollector(
    private val collector: FlowCollector<StreamViewersCountData>,
    private val source: ViewersCountFilterFlow,
) : FlowCollector<StreamViewersCountData> {

    // Passes on only viewer count updates for the stream currently shown
    override suspend fun emit(value: StreamViewersCountData) {
        // The shown stream is read again on every update, so switching streams changes the filter
        // without collecting again.
        if (value.streamId == source.factory.viewModel.stream.value?.id) {
            collector.emit(value)
        }
    }
}
