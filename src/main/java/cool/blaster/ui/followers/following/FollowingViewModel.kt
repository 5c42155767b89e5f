/*
 * Backs a list of the users that one user follows. The first page comes through the delegated LCE
 * controller, wired up in init with AccountManager.loadFollowing(userId), and later pages are
 * fetched by loadMore and posted to pagingLiveData. offset counts the users received so far and is
 * advanced by updateOffset. isPaging and isPagingEnabled decide whether another page may be
 * requested.
 */
package cool.blaster.ui.followers.following

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.toast
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class FollowingViewModel(
  val userId: Long
) : ViewModel(), LceController<List<UserData>> by LceControllerImpl() {

  val pagingLiveData = MutableLiveData<List<UserData>>()

  var isPaging: Boolean = false
    private set

  private var offset: Int = 0

  var isPagingEnabled: Boolean = true
    private set

  init {
    setup(
      viewModelScope,
      AccountManager.loadFollowing(userId)
    )
  }

  /**
   * Clears isPaging for errors thrown outside the flow's catch; otherwise loadMore would refuse
   * every later page.
   */
  private val pagingExceptionsHandler = CoroutineExceptionHandler { _, e ->
    isPaging = false
    handleError(e)
  }

  fun onShown() {
    // Starts a load only when nothing is shown yet and no load is running, so showing the screen
    // again does not reload it.
    if (data.value == null && isLoading.value != true) {
      refresh()
    }
  }

  fun changeUserFollowed(user: UserData) {
    viewModelScope.launch {
      changeUserFollowedInternal(user)
    }
  }

  /**
   * The delta and the request are both picked from the old flag, before onStart flips it. For
   * example, a followed user with 10 subscribers shows 9 at once, then goes back to 10 and
   * followed if the request fails.
   */
  suspend fun changeUserFollowedInternal(data: UserData) {
    val changedSubscribersCount = if (data.isFollowedByYou) {
      -1 // we will unsubscribe user
    } else {
      1 // we will subscribe on user
    }
    val flow = if (data.isFollowedByYou) AccountManager.unsubscribeUserById(data.id)
    else AccountManager.subscribeUserById(data.id)
    flow
      .onStart { // will change state instantly, before request
        data.isFollowedByYou = !data.isFollowedByYou
        data.subscribersCount += changedSubscribersCount
      }
      .map { Result.success(it) }
      .catch { emit(Result.failure(it)) }
      .collect { result ->
        if (result.isFailure) {
          toast(R.string.toast_error_internal)
          data.isFollowedByYou = !data.isFollowedByYou // recovery old state
          data.subscribersCount -= changedSubscribersCount // recovery subscribers count
        }
      }
  }

  fun updateOffset(users: List<UserData>, fromStart: Boolean = false) {
    if (fromStart) offset = 0
    offset += users.size
    // A page shorter than 20 is taken as the last one: 20 users from offset 0 give offset 20 and
    // paging stays on; 7 more give 27 and stop it. A full list (fromStart, as after a refresh)
    // counts again from 0.
    isPagingEnabled = users.size >= 20
  }

  fun loadMore() {
    // isPaging is set before launching, so a repeated call is ignored until this page arrives or
    // fails.
    if (isPagingEnabled && isPaging.not()) {
      isPaging = true
      viewModelScope.launch(Dispatchers.IO + pagingExceptionsHandler) {
        AccountManager.loadFollowing(userId, offset)
          .catch {
            isPaging = false
            handleError(it)
          }
          .collect {
            updateOffset(it)
            // postValue is used because this runs on the IO dispatcher.
            pagingLiveData.postValue(it)
            isPaging = false
          }
      }
    }
  }
}
