/*
 * Cold flow that, on each collection, fetches the streamers leaderboard for a user and period and
 * emits it once as Any?.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class LoadLeaderboardStreamersFlow(private val userId: Long, private val period: String) :
    Flow<Any?> by loadLeaderboardStreamersFlow(userId, period)

private fun loadLeaderboardStreamersFlow(userId: Long, period: String) = flow {
    emit(StreamsManager.blasterApi.leaderboardStreamers(userId, period))
}
