/*
 * Turns a flow of stream data into a flow of their statuses, so callers see only non-null status
 * values.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FinishReasonMapNotNullFlow(
    private val flow: Flow<StreamData>,
) : Flow<StreamData.Status> {

    override suspend fun collect(
        collector: FlowCollector<StreamData.Status>,
    ) = flow.collect { value ->
        val mappedValue = value.status ?: return@collect
        collector.emit(mappedValue)
    }
}
