/*
 * Maps balance updates to star counts. Nothing runs until collect is called, which then collects
 * upstream through a fresh StarsCountMapCollector.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamBalanceData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StarsCountMapFlow(
    private val upstream: Flow<StreamBalanceData>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(StarsCountMapCollector(collector, this))
    }
}
