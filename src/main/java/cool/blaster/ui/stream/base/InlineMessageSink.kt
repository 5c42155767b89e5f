/*
 * Final collector of collectInlineMessages: publishes each filtered inline message through a
 * SingleLiveEvent.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamMessage
import cool.blaster.ui.common.SingleLiveEvent
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName")
internal fun InlineMessageSink(event: SingleLiveEvent<StreamMessage>): FlowCollector<StreamMessage> =
    object : FlowCollector<StreamMessage> {
        override suspend fun emit(value: StreamMessage) {
            // Each message replaces the event's previous value when emitted.
            event.value = value
        }
    }
