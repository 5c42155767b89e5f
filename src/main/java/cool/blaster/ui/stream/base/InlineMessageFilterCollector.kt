/*
 * Forwards only inline-styled messages to the wrapped collector; InlineMessageFilter installs it
 * on each collection.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.FlowCollector

internal class InlineMessageFilterCollector(
    private val collector: FlowCollector<StreamMessage>
) : FlowCollector<StreamMessage> {

    override suspend fun emit(value: StreamMessage) {
        // Exact, case-sensitive match; messages with any other style are dropped silently.
        if (value.style == "inline") {
            collector.emit(value)
        }
    }
}
