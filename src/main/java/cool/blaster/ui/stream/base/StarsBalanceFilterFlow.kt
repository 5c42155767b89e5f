/*
 * Narrows upstream balance updates to the stream on screen. Each collect call wraps the caller's
 * collector in a new StarsBalanceFilterCollector, which reads the stream id through factory.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamBalanceData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StarsBalanceFilterFlow(
    private val upstream: Flow<StreamBalanceData>,
    val factory: StarsCountLiveDataFactory,
) : Flow<StreamBalanceData> {

    override suspend fun collect(collector: FlowCollector<StreamBalanceData>) {
        upstream.collect(StarsBalanceFilterCollector(collector, this))
    }
}
