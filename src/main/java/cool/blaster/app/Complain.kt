/*
 * Builds a report from the given ids and reason, leaving omitted ones null. It sends the report
 * each time the cold flow is collected.
 */
package cool.blaster.app

import cool.blaster.api.data.ReportRequest

import kotlinx.coroutines.flow.flow

fun complainFlow(
    userId: Long? = null,
    cardId: Long? = null,
    dialogId: Long? = null,
    streamId: Long? = null,
    reasonId: Int? = null,
) = complain(userId, cardId, dialogId, streamId, reasonId)

private fun complain(
    userId: Long? = null,
    cardId: Long? = null,
    dialogId: Long? = null,
    streamId: Long? = null,
    reasonId: Int? = null,
) = flow {
    val api = AccountManager.blasterApi
    api.complain(ReportRequest(
        userId = userId,
        cardId = cardId,
        dialogId = dialogId,
        streamId = streamId,
        reasonId = reasonId
    ))
    // Unit arrives only after complain returns without throwing.
    emit(Unit)
}
