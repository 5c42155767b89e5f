/*
 * Forwards each user message data downstream as a user message whose flag compares the sender id
 * with the owning map's streamUserId, such as id 5 against 5 giving true, with output in upstream
 * order.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamUserMessageData
import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveNewMessageMap3Collector(
    private val collector: FlowCollector<StreamMessage.UserMessage>,
    private val outer: ObserveNewMessageMap3,
) : FlowCollector<StreamUserMessageData> {
    override suspend fun emit(value: StreamUserMessageData) {
        val result = StreamMessage.UserMessage(
            outer.streamUserId == value.user.id,
            value,
        )
        collector.emit(result)
    }
}
