/*
 * Sends a gift through the API and runs the result through combo processing. It then emits it to
 * the caller's collector, passes it on the gift channel and logs an event, in that order.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.util.logAppsFlyerEvent
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun StreamsManager.sendGift(streamId: Long, giftId: Long, collector: FlowCollector<StreamNewGiftInfo>) {
    // If this call throws, nothing is emitted, sent or logged.
    val giftInfo = blasterApi.streamSendGift(streamId, giftId)

    val newGiftInfo: StreamNewGiftInfo = processingComboGift(giftInfo)

    collector.emit(newGiftInfo)
    onGiftReceiveChannel.send(newGiftInfo)
    logAppsFlyerEvent("sent_gift")
}
