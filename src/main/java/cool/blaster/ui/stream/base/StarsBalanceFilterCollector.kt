/*
 * Wraps a downstream collector for StarsBalanceFilterFlow and reaches the view model through that
 * flow's factory on every update.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamBalanceData

import kotlinx.coroutines.flow.FlowCollector

class StarsBalanceFilterCollector(
    private val collector: FlowCollector<StreamBalanceData>,
    private val source: StarsBalanceFilterFlow,
) : FlowCollector<StreamBalanceData> {

    // Passes on only balance updates for the stream currently shown
    override suspend fun emit(value: StreamBalanceData) {
        // The current stream id is read again for each update, so after a stream switch, later
        // updates are matched against the new id.
        if (value.streamId == source.factory.viewModel.stream.value?.id) {
            collector.emit(value)
        }
    }
}
