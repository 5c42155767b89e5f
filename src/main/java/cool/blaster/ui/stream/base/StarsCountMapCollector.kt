/*
 * Turns each balance update into its star count, as the stage that StarsCountMapFlow installs when
 * collected.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamBalanceData

import kotlinx.coroutines.flow.FlowCollector

class StarsCountMapCollector(
    private val collector: FlowCollector<Int>,
    private val source: StarsCountMapFlow,
) : FlowCollector<StreamBalanceData> {

    override suspend fun emit(value: StreamBalanceData) {
        // No null fallback here, unlike StarsCountMapper; the star value is read directly.
        collector.emit(value.balance.star.value)
    }
}
