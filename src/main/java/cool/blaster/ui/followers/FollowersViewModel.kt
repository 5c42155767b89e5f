/*
 * Loads a user's followers for a screen: the LCE controller gets the first list from the follower
 * stream, and later pages are fetched by offset and published on their own through pagingLiveData.
 * Follow toggles change the user object at once, before the request, and are undone with a toast
 * if the request fails. loadMore and updateOffset share isPaging, isPagingEnabled and offset.
 * updateOffset is public, so a freshly loaded full list can reset the count with fromStart.
 */
package cool.blaster.ui.followers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.toast
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class FollowersViewModel(
    val userId: Long
) : ViewModel(),
    LceController<List<UserData>> by LceControllerImpl() {
    /**
     * Blocks overlapping page requests in loadMore. It is cleared on success, on a flow error and
     * by the exception handler.
     */
    var isPaging = false
        private set

    var isPagingEnabled = true
        private set

    /**
     * Number of items received so far, passed to loadFollowers as the start of the next page.
     */
    private var offset = 0

    val pagingLiveData = MutableLiveData<List<UserData>>()

    init {
        setup(
            scope = viewModelScope,
            loadData = AccountManager.loadFollowers(userId),
        )
    }

    /**
     * Catches exceptions that escape the paging coroutine past the flow's catch. It resets
     * isPaging so later loadMore calls are not blocked for good.
     */
    private val pagingExceptionsHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            isPaging = false
            handleError(exception)
        }
    }

    fun onShown() {
        // Starts a load only when no data exists yet and no load is running.
        if (data.value == null && isLoading.value != true) {
            refresh()
        }
    }

    fun changeUserFollowed(user: UserData) {
        viewModelScope.launch {
            changeUserFollowedInternal(user)
        }
    }

    suspend fun changeUserFollowedInternal(data: UserData) {
        // check current state before change
        val isCurrUserFollowedByYou = data.isFollowedByYou
        // The change is worked out from the state before the flip, so the rollback subtracts the
        // same amount: following a user with 10 subscribers shows 11, and a failure brings it back
        // to 10.
        val changedSubscribersCount = if(!isCurrUserFollowedByYou) 1 else -1
        (if (!isCurrUserFollowedByYou) {
            AccountManager.subscribeUserById(data.id)
        } else {
            AccountManager.unsubscribeUserById(data.id)
        }).onStart {
            // change immediately
            data.isFollowedByYou = !data.isFollowedByYou
            data.subscribersCount = data.subscribersCount + changedSubscribersCount
        }
            .map<Unit, Result<Unit>> {
                Result.success(it)
            }
            .catch {
                emit(Result.failure(it))
            }
            .collect { result ->
                // if result is not success then set to opposite
                if (result.isFailure) {
                    toast(R.string.toast_error_internal)
                    data.isFollowedByYou = !data.isFollowedByYou
                    data.subscribersCount = data.subscribersCount - changedSubscribersCount
                }
            }
    }

    fun updateOffset(users: List<UserData>, fromStart: Boolean = false) {
        // Pages of 20 and then 7 give an offset of 27, and paging stops because 7 is under 20. A
        // full list (fromStart, as after a refresh) counts again from 0.
        if (fromStart) offset = 0
        offset += users.size
        // a full page means more items may follow
        isPagingEnabled = users.size >= 20
    }

    fun loadMore() {
        if (isPagingEnabled && !isPaging) {
            isPaging = true
            // This runs on the IO dispatcher, so the page is published with postValue.
            viewModelScope.launch(Dispatchers.IO + pagingExceptionsHandler) {
                AccountManager.loadFollowers(userId, offset)
                    .catch {
                        isPaging = false
                        handleError(it)
                    }
                    .collect {
                        updateOffset(it)
                        pagingLiveData.postValue(it)
                        isPaging = false
                    }
            }
        }
    }
}
