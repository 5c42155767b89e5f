/*
 * Fetches a page of users with a mutual subscription and emits them as one list.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<ArrayList<UserData>>.loadUsersWithMutualSubscription(offset: Int, limit: Int) {
    AccountManager.run {
        // page size is capped at 100
        val size = minOf(100, limit)
        val response = blasterApi.userWithMutualSubscription(offset, size)
        emit(response.users)
    }
}
