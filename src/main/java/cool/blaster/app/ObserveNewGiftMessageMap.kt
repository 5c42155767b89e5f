/*
 * Turns a flow of gift info into a flow of new-gift messages. Nothing runs until collection, and
 * each collect starts its own upstream collection through a fresh mapping collector.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamMessage
import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveNewGiftMessageMap(
    private val upstream: Flow<StreamNewGiftInfo>,
) : Flow<StreamMessage.NewGiftMessage> {
    override suspend fun collect(collector: FlowCollector<StreamMessage.NewGiftMessage>) {
        upstream.collect(
            ObserveNewGiftMessageMapCollector(collector),
        )
    }
}
