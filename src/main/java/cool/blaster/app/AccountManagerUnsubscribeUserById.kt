/*
 * Cold flow that calls the unsubscribe API by user id alone when collected, then emits Unit.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.flow

internal fun unsubscribeUserById(userId: Long) = flow {
    AccountManager.blasterApi.unsubscribe(userId)
    emit(Unit)
}
