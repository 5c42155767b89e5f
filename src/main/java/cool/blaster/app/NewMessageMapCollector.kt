/*
 * Wraps each system message in a SystemMessage, flagged when its user id equals streamUserId.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamSystemMessageData
import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.FlowCollector

class NewMessageMapCollector(
    private val downstream: FlowCollector<StreamMessage.SystemMessage>,
    private val parent: NewMessageMapFlow,
) : FlowCollector<StreamSystemMessageData> {
    override suspend fun emit(value: StreamSystemMessageData) {
        // A null user gives a null id, which never equals a Long, so the flag is false.
        downstream.emit(StreamMessage.SystemMessage(parent.streamUserId == value.user?.id, value))
    }
}
