/*
 * Drives a screen for sharing a stream with other users. It pages through users with a mutual
 * subscription and keeps a list of selected user ids, and it combines the two into list items and
 * the share button's visibility. Direct sharing sends the selected ids, then raises a success
 * notification and a finish event. Third-party sharing requests a link and emits it for a popup.
 * Errors from both paths go to the paging controller.
 */
package cool.blaster.ui.stream.base.share

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.app.InAppNotificationManager
import cool.blaster.app.ShareController
import cool.blaster.app.StreamsManager
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.PagingLceController
import cool.blaster.ui.common.lce.PagingLceControllerImpl
import cool.blaster.util.combineLiveData
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

class StreamShareViewModel(internal val stream: StreamData) : ViewModel() {

    private val accountManager by lazy { AccountManager }
    private val streamsManager by lazy { StreamsManager }
    internal val eventsManager by lazy { InAppNotificationManager }
    private val shareController by lazy { ShareController }

    internal val _selectedItemIds = MutableLiveData(listOf<Long>())

    val pagingLceController = PagingLceControllerImpl<UserData, PageInfo>(viewModelScope) { page, _ ->
        // Request at least 20 users, or one and a half times the current position
        val realPageSize = max(20, (page * 1.5).roundToInt())
        accountManager.loadUsersWithMutualSubscription(page, realPageSize).map(::PageInfo)
    }

    val thirdPartyIconsRes = liveData { emit(shareController.apps.map { it.iconRes }) }

    /**
     * Rebuilt whenever either the loaded users or the selection changes, so toggling an item needs
     * no reload.
     */
    val items = combineLiveData(pagingLceController.data, _selectedItemIds) { data, selectedIds ->
        data.map { StreamShareListItem(selectedIds.contains(it.id), it) }
    }

    val isShareButtonVisible: LiveData<Boolean> = _selectedItemIds.map { it.isNotEmpty() }

    val showSharePopup = SingleLiveEvent<String>()

    val finish = SingleLiveEvent<Unit>()

    fun onItemClicked(item: StreamShareListItem) {
        val selectedIds = _selectedItemIds.value.orEmpty().toMutableList()
        // remove returns false when the id is absent, so one call toggles: a second click on the
        // same item deselects it.
        if (!selectedIds.remove(item.id)) selectedIds.add(item.id)
        // A new list is assigned rather than mutating the old one, so observers of items and
        // isShareButtonVisible see the change.
        _selectedItemIds.value = selectedIds
    }

    fun onShareButtonClicked() {
        viewModelScope.launch {
            val ids = _selectedItemIds.value.orEmpty()
            // With nothing selected, no share request is made.
            if (ids.isEmpty()) return@launch
            streamsManager.shareCurrentStream(stream.user.id, ids)
                .catch {
                    eventsManager.offerEvent(InAppNotification.Error(it))
                    pagingLceController.handleError(it)
                }
                .collect {
                    eventsManager.offerEvent(InAppNotification.StreamShareSuccess)
                    // Runs once for each value the flow emits.
                    finish.value = Unit
                }
        }
    }

    fun onShareThirdPartyButtonClicked() {
        viewModelScope.launch {
            streamsManager.linkShareCurrentStream(stream.user.id)
                .catch { pagingLceController.handleError(it) }
                .collect {
                    // postValue allows emission off the main thread.
                    showSharePopup.postValue(it)
                }
        }
    }

    data class PageInfo(override val items: List<UserData>) : PagingLceController.Page<UserData> {
        /**
         * Loading is treated as finished only once a request returns no users.
         */
        override val isEndReached: Boolean
            get() = items.isEmpty()
    }
}
