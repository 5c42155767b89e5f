/*
 * Passes on only the (id, count) pairs whose first value equals the parent flow's streamId,
 * silently dropping the rest.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.FlowCollector

class LikesCountFilterCollector(
    private val downstream: FlowCollector<Pair<Long, Int>>,
    private val parent: LikesCountFilterFlow,
) : FlowCollector<Pair<Long, Int>> {
    override suspend fun emit(value: Pair<Long, Int>) {
        if (value.first == parent.streamId) downstream.emit(value)
    }
}
