/*
 * Converts each viewer count update into its plain viewersCount number and forwards it;
 * ViewersCountMapFlow creates one per collect.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamViewersCountData

import kotlinx.coroutines.flow.FlowCollector

class ViewersCountMapCollector(
    private val collector: FlowCollector<Int>,
    private val source: ViewersCountMapFlow,
) : FlowCollector<StreamViewersCountData> {

    override suspend fun emit(value: StreamViewersCountData) {
        collector.emit(value.viewersCount)
    }
}
