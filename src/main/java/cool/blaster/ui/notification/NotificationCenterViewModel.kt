/*
 * Backs the notification center screen: a paging controller loads notifications 20 at a time
 * through NotificationCenterManager, and each loaded notification is expanded into one list item
 * per user. Screen actions go out through SingleLiveEvent posts, which open the stream or user
 * cards screen or push changed follow items. Follow requests and seen-marking run in
 * viewModelScope, and follow failures post the reverted state back.
 */
package cool.blaster.ui.notification

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.ChatReactionCard
import cool.blaster.api.data.NotificationData
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.NotificationCenterManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.PagingLceController
import cool.blaster.ui.common.lce.PagingLceControllerImpl
import cool.blaster.ui.notification.item.NotificationListItem
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class NotificationCenterViewModel : ViewModel() {

    private val accountManager by lazy { AccountManager }
    private val notificationCenterManager by lazy { NotificationCenterManager }

    /**
     * A null scrollId marks the last page; the loader passes the previous page's scrollId as the
     * cursor for the next request.
     */
    data class PageInfo(
        override val items: List<NotificationData>,
        val scrollId: String?
    ) : PagingLceController.Page<NotificationData> {
        override val isEndReached: Boolean get() = scrollId == null
    }

    val pagingLceController: PagingLceControllerImpl<NotificationData, PageInfo> =
        PagingLceControllerImpl(
            viewModelScope,
            { _, pageInfo: PageInfo? ->
                notificationCenterManager.loadNotifications(20, pageInfo?.scrollId).map {
                    PageInfo(
                        items = it.items ?: emptyList(),
                        scrollId = it.scrollId
                    )
                }
            }
        )

    /**
     * Each notification fans out to one item per user, so a LIKE with 3 users yields 3 items
     * sharing one id, and positions here differ from positions in pagingLceController.data.
     */
    val items: LiveData<List<NotificationListItem>> = pagingLceController.data.map { items ->
        items.flatMap { notificationData ->
            notificationData.users.map { user ->
                when (notificationData.type) {
                    // LIKE items require a card; a LIKE notification without one throws here.
                    NotificationData.Type.LIKE -> NotificationListItem.Like(
                        notificationData.id,
                        user,
                        notificationData.createAt,
                        notificationData.card!!
                    )

                    NotificationData.Type.FOLLOW -> NotificationListItem.Follow(
                        notificationData.id,
                        user,
                        notificationData.createAt
                    )
                }
            }
        }
    }

    val updateItems = SingleLiveEvent<List<NotificationListItem>>()

    fun onItemTimerFinishedByPosition(position: Int) {
        viewModelScope.launch {
            // The position indexes the flattened items list; an out-of-range position or unloaded
            // list does nothing.
            val item = items.value?.getOrNull(position) ?: return@launch
            notificationCenterManager.markSeen(item.id).catch { }.collect()
        }
    }

    val openUserCardsScreen = SingleLiveEvent<UserData>()
    val openStreamScreen = SingleLiveEvent<UserData>()

    fun onUserClicked(userData: UserData) {
        // Users streaming now open the stream, all others their cards.
        if (userData.isStreamOnline) {
            openStreamScreen.postValue(userData)
        } else {
            openUserCardsScreen.postValue(userData)
        }
    }

    fun onFollowClicked(user: UserData) {
        viewModelScope.launch {
            val call = if (user.isFollowedByYou) {
                accountManager.unsubscribeUserById(user.id)
            } else accountManager.subscribeUserById(user.id)
            // Optimistically toggle on start; toggle back if the request fails
            call
                .onStart { toggleItemFollow(user) }
                .catch { toggleItemFollow(user.copy(isFollowedByYou = !user.isFollowedByYou)) }
                .collect()
        }
    }

    /**
     * Posts only the Follow items of this user, with isFollowedByYou set opposite to data's value,
     * and leaves items unchanged. Example: unfollowed user, onStart posts true; on failure it is
     * called with true and posts false again.
     */
    private fun toggleItemFollow(data: UserData) {
        updateItems.postValue(
            items.value.orEmpty().filterIsInstance<NotificationListItem.Follow>()
                .filter { it.user.id == data.id }
                .map { it.copy(user = it.user.copy(isFollowedByYou = !data.isFollowedByYou)) }
        )
    }

    fun onReactionCardClicked(reactionCard: ChatReactionCard) {
    }
}
