/*
 * Drives the follow button on the screen shown when a viewed stream ends. Visibility and followed
 * state are derived from the stream and its finish reason. A click opens login, asks for unfollow
 * confirmation, or starts a follow request in the given scope, with results posted into isFollowed
 * and errors passed to handleError.
 */
package cool.blaster.ui.stream.viewing.finish

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.util.combineLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class StreamViewingFinishController(
    private val scope: CoroutineScope,
    val stream: LiveData<StreamData>,
    val finishReason: LiveData<String?>,
    private val handleError: (Throwable) -> Unit
) {

    val isFollowVisible = combineLiveData(stream, finishReason) { streamData, finishReason ->
        finishReason != "banned" && !streamData.user.isFollowedByYou
    }

    val isFollowed = MediatorLiveData<Boolean>().also {
        // finishReason is read only when stream emits, so a change to finishReason alone leaves
        // this value as it was.
        val source = stream.map { streamData -> streamData.user.isFollowedByYou && finishReason.value != "banned" }
        it.addSource(source) { isFollowed -> it.value = isFollowed }
    }

    val showUnfollowConfirmation = SingleLiveEvent<UserData>()
    val openLoginScreen = SingleLiveEvent<Unit>()

    fun onFollowClicked() {
        if (!AccountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
            return
        }

        // With no stream loaded yet, the click does nothing.
        val user = stream.value?.user ?: return
        // A null value counts as not followed, so an early click starts a follow.
        if (isFollowed.value == true) {
            showUnfollowConfirmation.postValue(user)
        } else {
            changeUserFollowed(true)
        }
    }

    fun onUnfollowConfirmClicked() {
        changeUserFollowed(false)
    }

    private fun changeUserFollowed(isFollowed: Boolean) {
        val user = stream.value?.user ?: return
        scope.launch {
            // The state is updated optimistically and reverted if the request fails
            if (isFollowed) {
                AccountManager.subscribeUserById(user.id)
            } else {
                AccountManager.unsubscribeUserById(user.id)
            }
                .onStart { this@StreamViewingFinishController.isFollowed.postValue(isFollowed) }
                .map { Result.success(it) }
                .catch { emit(Result.failure(it)) }
                .collect {
                    // On failure the inverse of the requested state is posted, which undoes the
                    // onStart update only if the state was the opposite before the click.
                    if (it.isFailure) {
                        this@StreamViewingFinishController.isFollowed.postValue(!isFollowed)
                        it.exceptionOrNull()?.let(handleError)
                    }
                }
        }
    }
}
