/*
 * Maps system message data to SystemMessage entries for one stream's user; each collect runs
 * upstream through a collector comparing user ids with streamUserId.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamSystemMessageData
import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewMessageMapFlow(
    private val upstream : Flow<StreamSystemMessageData>,
    val streamUserId : Long,
) : Flow<StreamMessage.SystemMessage> {
    override suspend fun collect(collector: FlowCollector<StreamMessage.SystemMessage>) {
        upstream.collect(NewMessageMapCollector(collector, this))
    }
}
