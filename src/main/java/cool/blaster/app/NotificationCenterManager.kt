/*
 * Holds one process-wide unseen-notification count fed from two sources: socket pushes collected
 * in the init block, and the counts returned by the unseen-count and mark-seen calls, each of
 * which overwrites the state and then emits it.
 */
package cool.blaster.app

import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule
import cool.blaster.api.request.NotificationMarkSeenRequest
import cool.blaster.api.socket.WebSocketManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

object NotificationCenterManager {
    private val api: BlasterApi by lazy { NetworkModule.blasterApi }

    private val unseenCountState: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Starts on first use of this object and keeps collecting for the life of the process, so a
     * later socket count replaces any count set by an API call.
     */
    init {
        GlobalScope.launch {
            WebSocketManager.socketListener.notificationUnseenCountUpdates().collect {
                unseenCountState.value = it
            }
        }
    }

    /**
     * Collectors get the current value at once; it stays 0 until an update arrives.
     */
    fun unseenCountChanges(): Flow<Int> = unseenCountState

    fun loadNotifications(
        limit: Int,
        lastScrollId: String?
    ) = flow {
        // Cold flow, so each collection makes a new request.
        emit(api.notifications(limit, lastScrollId))
    }.flowOn(Dispatchers.IO)

    fun loadUnseenCount() = flow {
        unseenCountState.value = api.notificationsUnseenCount().unseenCount
        emit(unseenCountState.value)
    }

    fun markSeen(id: String) = flow {
        unseenCountState.value = api.notificationMarkSeen(
            NotificationMarkSeenRequest(listOf(id))
        ).unseenCount
        emit(unseenCountState.value)
    }.flowOn(Dispatchers.IO)
}
