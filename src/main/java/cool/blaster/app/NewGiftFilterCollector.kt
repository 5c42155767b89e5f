/*
 * Forwards a new-gift event only when its gift's streamId matches the parent flow's streamId;
 * gifts from other streams are dropped.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.FlowCollector

class NewGiftFilterCollector(
    private val downstream: FlowCollector<StreamNewGiftInfo>,
    private val parent: NewGiftFilterFlow,
) : FlowCollector<StreamNewGiftInfo> {
    override suspend fun emit(value: StreamNewGiftInfo) {
        if (value.gift.streamId == parent.streamId) downstream.emit(value)
    }
}
