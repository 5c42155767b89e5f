/*
 * Wraps a SingleLiveEvent as a FlowCollector, the final step of collectGifts.
 */
package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.SingleLiveEvent
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName")
internal fun GiftSink(event: SingleLiveEvent<StreamNewGiftInfo>): FlowCollector<StreamNewGiftInfo> =
    object : FlowCollector<StreamNewGiftInfo> {
        override suspend fun emit(value: StreamNewGiftInfo) {
            // Each gift replaces the event's value as soon as it is emitted.
            event.value = value
        }
    }
