/*
 * Fetches one user by id and emits it without updating any account state.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<UserData>.loadUserById(id: Long) {
    AccountManager.run {
        val user = blasterApi.getUserById(id)
        emit(user)
    }
}
