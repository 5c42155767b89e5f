/*
 * Cold flow that, on each collection, fetches the leaderboard endpoint for a user and period and
 * emits it once as Any?.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class LoadLeaderboardViewersFlow(private val userId: Long, private val period: String) :
    Flow<Any?> by loadLeaderboardViewersFlow(userId, period)

private fun loadLeaderboardViewersFlow(userId: Long, period: String) = flow {
    emit(StreamsManager.blasterApi.leaderboard(userId, period))
}
