/*
 * Turns a flow of (id, count) pairs into a flow of counts; nothing runs until collected.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LikesCountMapFlow(
    private val upstream: Flow<Pair<Long, Int>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(LikesCountMapCollector(collector))
    }
}
