/*
 * Collector used by BroadcastMessageFilter that forwards a message downstream only when its style
 * is broadcast.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.FlowCollector

class StreamMessageFilterCollector(
    private val collector: FlowCollector<StreamMessage>,
    private val owner: BroadcastMessageFilter
) : FlowCollector<StreamMessage> {

    override suspend fun emit(value: StreamMessage) {
        // The comparison is exact and case-sensitive, so any other style is dropped.
        if (value.style != "broadcast") {
            return
        }
        collector.emit(value)
    }
}
