/*
 * Backs a small profile card for one user. It starts from a possibly partial UserData passed in,
 * then gets the full user through the LceController delegate's data, and layers local follow edits
 * from _userLocalChanges on top. Name, age and avatar combine the passed-in values with the loaded
 * ones, so the card can fill in before loading ends. Click handlers only post one-shot
 * SingleLiveEvents and leave navigation and dialogs to the view. The stream ban flow needs
 * onStreamBanReasonChoosed before onStreamBanTimeChoosed, because the reason is held between the
 * two dialogs.
 */
package cool.blaster.ui.profile.mini

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.app.InAppNotificationManager
import cool.blaster.app.ModerationManager
import cool.blaster.data.DataModule
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.isNotNull
import cool.blaster.util.mergeLiveData
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class MiniProfileViewModel(
    val userId: Long,
    val userMaybeNotFull: UserData?,
    val stream: StreamData?,
) : ViewModel(), LceController<UserData> by LceControllerImpl() {

    private val accountManager by lazy { AccountManager }
    private val moderationManager by lazy { ModerationManager }
    private val inAppNotificationManager by lazy { InAppNotificationManager }
    private val thirdPartyIntentHelper by lazy { DataModule.thirdPartyIntentHelper }

    private val _instagramNickname: LiveData<String?>
    private val _userLocalChanges = MutableLiveData<UserData>()
    /**
     * Holds the reason from the first ban dialog until a period is chosen; while it is null,
     * onStreamBanTimeChoosed does nothing.
     */
    private var curerntStreamBanReason: Int? = null

    val name: LiveData<String?>
    val age: LiveData<Int?>
    val avatarUrl: LiveData<String?>
    val isInstagramButtonVisible: LiveData<Boolean>
    val isCardsListVisible: LiveData<Boolean>

    val showDialogScreen = SingleLiveEvent<UserData>()
    val showMessageUnavailableDialog = SingleLiveEvent<Unit>()
    val showConfirmUnsubscribeDialog = SingleLiveEvent<Unit>()
    val showActionsPopup = SingleLiveEvent<UserData>()

    val showModeratorActionsDialog = SingleLiveEvent<Unit>()
    val showStreamBanChosePeriodDialog = SingleLiveEvent<Unit>()
    val showMuteOnThisChatChosePeriodDialog = SingleLiveEvent<Unit>()
    val showMuteOnAllChatConfirmDialog = SingleLiveEvent<Unit>()
    val showStreamBanChooseReasonDialog = SingleLiveEvent<Unit>()

    val openProfileEditScreen = SingleLiveEvent<Unit>()
    val openLoginScreen = SingleLiveEvent<Unit>()
    val openUserCardsScreen = SingleLiveEvent<UserData>()
    val openStreamScreen = SingleLiveEvent<Long>()

    val finish = SingleLiveEvent<Unit>()

    init {
        _instagramNickname = data.map { it.findInstagramCard()?.instagramNickname }

        // The one-shot liveData emits the passed-in value at once, even if it is null, and
        // mergeLiveData combines it with the loaded user's value.
        name = mergeLiveData(liveData { emit(userMaybeNotFull?.name) }, data.map { it.name })
        age = mergeLiveData(liveData { emit(userMaybeNotFull?.age) }, data.map { it.age })
        avatarUrl = mergeLiveData(
            liveData { emit(userMaybeNotFull?.avatarUrl) },
            data.map { it.avatarUrl },
        ).map {
            // An empty URL is mapped to null so that "" and a missing avatar are treated the same
            // way.
            if (it.isNullOrEmpty()) null else it
        }

        isInstagramButtonVisible = isNotNull(_instagramNickname)
        // This only updates once data emits. Example: loaded hasCards null and cards empty, but
        // userMaybeNotFull.hasCards true, still gives true.
        isCardsListVisible = data.map {
            it.hasCards == true ||
                it.cards?.isNotEmpty() == true ||
                (userMaybeNotFull?.hasCards == true || userMaybeNotFull?.cards?.isNotEmpty() == true)
        }

        // The delegate gets the scope, the load flow and the local-changes flow; follow edits
        // pushed into _userLocalChanges reach it through asFlow.
        setup(viewModelScope, accountManager.loadUserById(userId), _userLocalChanges.asFlow())
    }

    fun isMyself(): Boolean {
        return userId == accountManager.userOrNull?.id
    }

    fun isCanMessage(): Boolean {
        // The self check only guards the passed-in user's flag. A true messaging flag on the
        // loaded user or on the local copy allows messaging on its own.
        val sub = (!isMyself() && userMaybeNotFull?.messaging == true) ||
            data.value?.messaging == true ||
            _userLocalChanges.value?.messaging == true
        return sub
    }

    fun isOpenedByCaster(): Boolean {
        // The double negation reduces to this: authorized, and the stream owner's id equals the
        // signed-in user's id.
        return !(!accountManager.isAuthorized() || stream?.user?.id != accountManager.userOrNull?.id)
    }

    fun isUserOfCurrentStream(): Boolean {
        return stream != null && stream.user != null && stream.user!!.id == userId
    }

    fun isModerationAvailable(): Boolean {
        return !isMyself() && (accountManager.isModerator || accountManager.isBlockStreams || accountManager.isSupervisor || accountManager.isExaminator)
    }

    suspend fun changeUserFollowed(isFollowed: Boolean) {
        // Returns early when the local follow flag differs from the loaded one, so a second toggle
        // is not started on top of it.
        _userLocalChanges.value?.let {
            if (it.isFollowedByYou != data.value?.isFollowedByYou) return
        }
        val user = data.value ?: return
        // Example: with 10 subscribers, following shows 11 at once. Subscribing passes the stream
        // id only when this profile is the stream's owner.
        val delta = if (isFollowed) +1 else -1
        (if (isFollowed) accountManager.subscribeUserById(user.id, if (stream?.user?.id == userId) stream.id else null) else accountManager.unsubscribeUserById(user.id))
            .onStart {
                // onStart applies the optimistic copy before the request runs, so the UI updates
                // without waiting.
                _userLocalChanges.value =
                    user.copy(isFollowedByYou = isFollowed, subscribersCount = user.subscribersCount + delta)
            }
            .map { Result.success(it) }
            .catch { emit(Result.failure(it)) }
            .collect {
                // Restores the snapshot taken before the request and hands the error to the
                // delegate's handleError.
                it.onFailure {
                    _userLocalChanges.value = user
                    handleError(it)
                }
            }
    }

    // ***
    // ViewActions
    // ***

    fun onAvatarClicked() {
        val streamMe = this.stream
        // Does nothing unless the card was opened from a stream that has an owner, and nothing
        // until the user has loaded.
        val user = streamMe?.user ?: return
        data.value?.let { userResolved ->
            if (isMyself() || data.value?.isStreamOnline != true || user.id == userId) {
                openUserCardsScreen.postValue(userResolved)
            } else {
                openStreamScreen.postValue(userId)
            }
        }
    }

    fun onInstagramClicked() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
            return
        }
        // Falls back to an empty nickname when there is no Instagram card.
        thirdPartyIntentHelper.openInstagramProfile(_instagramNickname.value.orEmpty())
    }

    fun onFollowClicked() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
            return
        }
        // The local copy wins because it reflects the latest follow toggle. Unfollowing goes
        // through a confirm dialog first.
        val userEffective = _userLocalChanges.value ?: data.value
        if (userEffective?.isFollowedByYou == true) {
            showConfirmUnsubscribeDialog.postValue(Unit)
        } else {
            viewModelScope.launch {
                changeUserFollowed(true)
            }
        }
    }

    /**
     * Called from the confirm dialog that onFollowClicked shows.
     */
    fun onConfirmUnsubscribeClicked() {
        viewModelScope.launch {
            changeUserFollowed(false)
        }
    }

    fun onMessageClicked() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
            return
        }

        if (isCanMessage()) {
            // The posted value can be null when nothing has loaded yet and no local change exists.
            showDialogScreen.postValue(_userLocalChanges.value ?: data.value)
        } else {
            showMessageUnavailableDialog.postValue(Unit)
        }
    }

    fun onCtaClicked() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
        } else if (isMyself()) {
            openProfileEditScreen.postValue(Unit)
        } else {
            showActionsPopup.postValue(_userLocalChanges.value ?: data.value)
        }
    }

    fun onModerationClicked() {
        // The stream owner gets the ban flow, reason then period; any other user gets the general
        // moderator actions.
        if (isUserOfCurrentStream()) {
            showStreamBanChooseReasonDialog.postValue(Unit)
        } else {
            showModeratorActionsDialog.postValue(Unit)
        }
    }

    fun onStreamBanReasonChoosed(reasonId: Int) {
        curerntStreamBanReason = reasonId
        showStreamBanChosePeriodDialog.postValue(Unit)
    }

    fun onMuteOnThisChatClicked() {
        showMuteOnThisChatChosePeriodDialog.postValue(Unit)
    }

    fun onMuteOnAllChatClicked() {
        showMuteOnAllChatConfirmDialog.postValue(Unit)
    }

    fun onStreamBanTimeChoosed(timeSec: Int) {
        // Returns silently when no reason was stored first.
        val currentBanReason = curerntStreamBanReason ?: return
        viewModelScope.launch {
            // finish is posted only when the flow emits; errors are swallowed, so the card stays
            // open on failure.
            moderationManager.streamBan(userId, reasonId = currentBanReason, timeSec = timeSec)
                .catch {
                    // errors are ignored
                }
                .collect {
                    finish.postValue(Unit)
                }
        }
    }

    fun onMuteOnThisChatTimeChoosed(timeSec: Int) {
        // Muting in this chat needs the stream owner's id, so nothing happens without a stream.
        val streamUserId = stream?.user?.id ?: return
        viewModelScope.launch {
            moderationManager.muteOnStream(streamerId = streamUserId, viewerId = userId, timeSec = timeSec)
                .catch {
                    // errors are ignored
                }
                .collect {
                    inAppNotificationManager.offerEvent(InAppNotification.StreamUserMute)
                    finish.postValue(Unit)
                }
        }
    }

    fun onMuteOnAllChatConfirmed() {
        viewModelScope.launch {
            // Unlike the this-chat mute, no period is asked for; a fixed timeSec of 0 is sent.
            moderationManager.muteOnAll(viewerId = userId, timeSec = 0)
                .catch {
                    // errors are ignored
                }
                .collect {
                    inAppNotificationManager.offerEvent(InAppNotification.StreamUserMute)
                    finish.postValue(Unit)
                }
        }
    }
}
