/*
 * Maps a flow of user message data to user messages for one stream. The paired collector reads
 * streamUserId from this instance to flag messages sent by that user, and each collect repeats the
 * upstream collection.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamUserMessageData
import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveNewMessageMap2(
    private val upstream: Flow<StreamUserMessageData>,
    val streamUserId: Long,
) : Flow<StreamMessage.UserMessage> {
    override suspend fun collect(collector: FlowCollector<StreamMessage.UserMessage>) {
        upstream.collect(
            ObserveNewMessageMap2Collector(collector, this),
        )
    }
}
