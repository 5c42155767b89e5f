/*
 * Wraps a message flow so each collector receives only messages whose style is broadcast, with the
 * check done by StreamMessageFilterCollector.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BroadcastMessageFilter(
    private val source: Flow<StreamMessage>
) : Flow<StreamMessage> {

    override suspend fun collect(collector: FlowCollector<StreamMessage>) {
        source.collect(StreamMessageFilterCollector(collector, this))
    }
}
