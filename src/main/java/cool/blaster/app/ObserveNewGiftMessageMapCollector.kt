/*
 * Takes gift info values, wraps each in a new-gift message and passes it to the downstream
 * collector in the order received; emit returns only after the downstream emit returns.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamMessage
import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveNewGiftMessageMapCollector(
    private val collector: FlowCollector<StreamMessage.NewGiftMessage>,
) : FlowCollector<StreamNewGiftInfo> {
    override suspend fun emit(value: StreamNewGiftInfo) {
        val result = StreamMessage.NewGiftMessage(value)
        collector.emit(result)
    }
}
