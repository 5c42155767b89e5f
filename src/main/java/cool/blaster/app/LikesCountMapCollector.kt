/*
 * Forwards only the count, the second value of each upstream pair, and drops the id.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.FlowCollector

class LikesCountMapCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Pair<Long, Int>> {
    override suspend fun emit(value: Pair<Long, Int>) {
        downstream.emit(value.second)
    }
}
