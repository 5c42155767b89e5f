/*
 * Cold flow that calls the subscribe API when collected, then emits Unit once it returns.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.flow

internal fun subscribeUserById(userId: Long, streamId: Long?) = flow {
    AccountManager.blasterApi.subscribe(userId, streamId)
    emit(Unit)
}
