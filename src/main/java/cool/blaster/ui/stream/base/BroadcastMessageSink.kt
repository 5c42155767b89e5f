/*
 * Terminal collector that writes each received stream message into the given event's value for UI
 * observers.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamMessage
import cool.blaster.ui.common.SingleLiveEvent
import kotlinx.coroutines.flow.FlowCollector

class BroadcastMessageSink(
    private val event: SingleLiveEvent<StreamMessage>
) : FlowCollector<StreamMessage> {

    override suspend fun emit(value: StreamMessage) {
        event.value = value
    }
}
