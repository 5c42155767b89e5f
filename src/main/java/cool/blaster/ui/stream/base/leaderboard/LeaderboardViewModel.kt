/*
 * Loads a streamer or viewer leaderboard for one user and period from StreamsManager. The flow is
 * passed to the delegated LCE controller, which exposes data and isLoading. Each emission waits
 * 300 ms before it is passed on. The first load waits until onShown is called.
 */
package cool.blaster.ui.stream.base.leaderboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.method.LeaderboardResponse
import cool.blaster.app.StreamsManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach

class LeaderboardViewModel(
    val userId: Long,
    val period: String,
    val stream: StreamData?,
    type: LeaderboardType
) : ViewModel(), LceController<LeaderboardResponse> by LceControllerImpl() {

    /**
     * `type` only chooses the loader here, which is why it is not kept as a property.
     */
    init {
        setup(
            viewModelScope,
            loadData = when (type) {
                LeaderboardType.STREAMERS -> StreamsManager.loadLeaderboardStreamers(userId, period)
                LeaderboardType.VIEWERS -> StreamsManager.loadLeaderboardViewers(userId, period)
            }.onEach { delay(300) }
        )
    }

    fun onShown() {
        // A refresh only starts when nothing has loaded yet and no load is running. Showing the
        // page again therefore does not reload data that is already loaded or still loading.
        if (data.value == null && isLoading.value != true) {
            refresh()
        }
    }

    enum class LeaderboardType {
        STREAMERS, VIEWERS
    }
}
