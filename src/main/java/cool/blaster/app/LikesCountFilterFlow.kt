/*
 * Limits an upstream of (id, count) pairs to one stream; each collect subscribes upstream through
 * a collector reading this streamId.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LikesCountFilterFlow(
    private val upstream: Flow<Pair<Long, Int>>,
    val streamId: Long,
) : Flow<Pair<Long, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Long, Int>>) {
        upstream.collect(LikesCountFilterCollector(collector, this))
    }
}
