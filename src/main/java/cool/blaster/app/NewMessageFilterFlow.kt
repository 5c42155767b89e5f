/*
 * Keeps only the messages of one stream; the filtering collector reads streamId through this flow,
 * so the constructor's value applies.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewMessageFilterFlow(
    private val upstream: Flow<StreamMessage>,
    val streamId: Long,
) : Flow<StreamMessage> {
    override suspend fun collect(collector: FlowCollector<StreamMessage>) {
        upstream.collect(NewMessageFilterCollector(collector, this))
    }
}
