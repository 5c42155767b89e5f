/*
 * Maps viewer count updates to Int counts lazily. Collecting it starts upstream collection through
 * a new ViewersCountMapCollector, which emits each count downstream.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamViewersCountData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ViewersCountMapFlow(
    private val upstream: Flow<StreamViewersCountData>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ViewersCountMapCollector(collector, this))
    }
}
