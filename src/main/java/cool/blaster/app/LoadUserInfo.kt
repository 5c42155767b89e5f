/*
 * Fetches the current user's info response from the API and emits it unchanged.
 */
package cool.blaster.app

import cool.blaster.api.data.UserInfoResponse
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<UserInfoResponse>.loadUserInfo() {
    AccountManager.run {
        val user = blasterApi.getUserInfo()
        emit(user)
    }
}
