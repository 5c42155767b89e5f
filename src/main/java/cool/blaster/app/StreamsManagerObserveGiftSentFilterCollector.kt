package cool.blaster.app

import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the gifts sent by the signed-in user
class ObserveGiftSentFilterCollector(
    private val downstream: FlowCollector<StreamNewGiftInfo>,
) : FlowCollector<StreamNewGiftInfo> {
    override suspend fun emit(value: StreamNewGiftInfo) {
        // The user is read for each gift, so signing in or out applies to the next one.
        if (value.gift.user.id == StreamsManager.accountManager.userOrNull?.id) {
            downstream.emit(value)
        }
    }
}
