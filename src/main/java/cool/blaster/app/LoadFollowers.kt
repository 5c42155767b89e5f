/*
 * Fetches the page of a user's followers that starts at offset and emits its users as one list.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<ArrayList<UserData>>.loadFollowers(userId: Long, offset: Int) {
    AccountManager.run {
        val response = blasterApi.followers(userId, offset)
        emit(response.users)
    }
}
