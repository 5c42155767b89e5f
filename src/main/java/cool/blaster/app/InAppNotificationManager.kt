/*
 * Publishes in-app notifications to observers through a broadcast channel that holds one item. On
 * first access, the object starts a global coroutine that watches websocket balance updates. Each
 * update that changes coin or star is saved to storage and announced as a BalanceUpdated event
 * holding the old and new balances. clear sends null through the same channel.
 */
package cool.blaster.app

import cool.blaster.api.data.UserBalance
import cool.blaster.api.socket.WebSocketManager
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule
import cool.blaster.domain.entity.InAppNotification

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object InAppNotificationManager {
  fun offerEvent(notification: InAppNotification) {
    notificationFlow.trySend(notification)
  }

  fun observeEvents(): Flow<InAppNotification?> = notificationFlow.asFlow()

  fun clear() {
    // Observers receive this null as an ordinary Flow value and must handle it.
    notificationFlow.trySend(null)
  }

  /**
   * trySend never suspends. When the buffer is full or nobody is subscribed, the event is dropped.
   */
  private val notificationFlow = BroadcastChannel<InAppNotification?>(1)

  /**
   * Lazy, so StorageModule is first touched when a balance update arrives.
   */
  private val balanceStorage: Storage<UserBalance> by lazy { StorageModule.balanceStorage }

  init {
    GlobalScope.launch {
      // Each update is paired with the balance stored at that moment. Example: stored coin 5, star
      // 2 and update coin 5, star 3 pass the filter; the new balance is saved and the event
      // carries both.
      WebSocketManager.socketListener.balanceUpdates()
        .map { updatedBalance -> Pair(balanceStorage.value, updatedBalance) }
        .filter { (currentBalance, updatedBalance) ->
          (updatedBalance.coin != currentBalance.coin)
            || (updatedBalance.star != currentBalance.star)
        }
        .collect { (currentBalance, updatedBalance) ->
          balanceStorage.value = updatedBalance
          offerEvent(InAppNotification.BalanceUpdated(currentBalance, updatedBalance))
        }
    }
  }
}
