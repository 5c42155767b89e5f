/*
 * Lets a stream message through only when its streamId equals the parent flow's; while the
 * downstream emit suspends, the upstream waits.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.FlowCollector

class NewMessageFilterCollector(
    private val downstream: FlowCollector<StreamMessage>,
    private val parent: NewMessageFilterFlow,
) : FlowCollector<StreamMessage> {
    override suspend fun emit(value: StreamMessage) {
        if (value.streamId == parent.streamId) {
            downstream.emit(value)
        }
    }
}
