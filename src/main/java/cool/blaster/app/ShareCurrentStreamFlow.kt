/*
 * Asks the API to share a stream with the given users, then emits one Unit when the call returns.
 */
package cool.blaster.app

import cool.blaster.api.request.StreamShareRequest
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Unit>.shareCurrentStreamFlow(streamUserId: Long, userIds: List<Number>) {
    StreamsManager.blasterApi.shareStream(
        StreamShareRequest(streamUserId, userIds.map { it.toLong().toInt() })
    )
    emit(Unit)
}
