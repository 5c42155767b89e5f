/*
 * Cold flow that sends the unblock request when collected, then emits Unit; a failing call emits
 * nothing.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.flow

internal fun unblock(userId: Long, streamId: Long?, reasonId: Int) = flow {
    AccountManager.blasterApi.unblock(userId, streamId, reasonId)
    emit(Unit)
}
