/*
 * Backs the screen for watching one user's live stream, loading that stream through the base class
 * setup and mixing the base loading and content flags with player buffering, stream-finish state
 * and a start-up delay. initStates launches four coroutines: refresh on auth changes, the 700 ms
 * start-up flag, a reconnect watcher on incoming messages, and the follow-prompt timer.
 * clearStates cancels those jobs and resets the delay flag. Following the streamer updates the
 * streamer object before the request completes and rolls it back on failure.
 */
package cool.blaster.ui.stream.viewing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope

import cool.ToggleControl
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.app.StreamsManager
import cool.blaster.domain.entity.StreamMessage
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.stream.base.BaseStreamViewModel
import cool.blaster.ui.stream.base.gifts.combo.GiftComboController
import cool.blaster.ui.stream.viewing.finish.StreamViewingFinishController
import cool.blaster.util.and
import cool.blaster.util.combineLiveData
import cool.blaster.util.filter
import cool.blaster.util.not
import cool.blaster.util.or

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

class StreamViewingViewModel(userId: Long, preview: StreamData.Preview) : BaseStreamViewModel() {

    private val accountManager by lazy { AccountManager }

    private var refreshByAuthChangedJob: Job? = null
    private var showFollowUserPromptJob: Job? = null
    private var startUpDelayJob: Job? = null
    private var newMessageJob: Job? = null

    private val _isPlayerLoading = MutableLiveData(false)
    private val _isStartUpDelayed = MutableLiveData(false)

    // Loading is reported only once the start-up delay has passed
    override val isLoading: LiveData<Boolean> =
        (super.isLoading or _isPlayerLoading) and (!isStreamFinish) and _isStartUpDelayed

    override val isContentVisible = super.isContentVisible and (!isStreamFinish)

    /**
     * Wraps the constructor preview, so observers start with that value.
     */
    val preview: LiveData<StreamData.Preview> = MutableLiveData(preview).distinctUntilChanged()

    val showFollowUserPrompt = MutableLiveData<Boolean>()

    val viewingFinishViewController by lazy {
        StreamViewingFinishController(
            scope = viewModelScope,
            stream = stream,
            finishReason = finishReason,
            handleError = ::handleError
        )
    }

    val giftComboViewController by lazy {
        GiftComboController(
            scope = viewModelScope,
            streamUserId = userId,
            handleError = ::handleError
        )
    }

    /**
     * The filter drops gifts sent to other streams, so only combos for the stream being watched
     * feed the combination; visibility itself follows isActive.
     */
    val isComboButtonVisible: LiveData<Boolean> by lazy {
        combineLiveData(
            giftComboViewController.isActive,
            giftComboViewController.lastSentGift
                .filter { it.gift.streamId == stream.value?.id }
        ) { isActive, _ -> isActive }
            .distinctUntilChanged()
    }

    val hideFollowBtns = SingleLiveEvent<Unit>()
    val reconnect = SingleLiveEvent<Unit>()

    init {
        setup(
            scope = viewModelScope,
            loadData = streamsManager.loadStreamByUserId(userId),
            refresh = false
        )
    }

    override fun initStates() {
        super.initStates()
        refreshByAuthChangedJob = viewModelScope.launch {
            // distinctUntilChanged keeps repeated equal auth values from triggering extra
            // refreshes.
            accountManager.authChanges()
                .distinctUntilChanged()
                .collect { refresh() }
        }
        startUpDelayJob = viewModelScope.launch {
            delay(700L)
            _isStartUpDelayed.postValue(true)
        }
        newMessageJob = viewModelScope.launch {
            // flatMapLatest cancels the message subscription of the previous stream value, so only
            // messages of the current stream are checked.
            stream.asFlow()
                .flatMapLatest { streamsManager.observeNewMessage(it.id, it.user.id) }
                .collect { message ->
                    if (message is StreamMessage.SystemMessage &&
                        message.message.type == "streamer_connected"
                    ) {
                        // A streamer_connected system message tells the view to reconnect the
                        // player.
                        reconnect.value = Unit
                    }
                }
        }
        restartTimerForShowFollowUserPrompt()
    }

    override fun clearStates() {
        super.clearStates()
        refreshByAuthChangedJob?.cancel()
        showFollowUserPromptJob?.cancel()
        startUpDelayJob?.cancel()
        newMessageJob?.cancel()
        // Resetting the flag hides the loading indicator again for the first 700 ms after the next
        // initStates.
        _isStartUpDelayed.postValue(false)
    }

    fun onPlayerLoadingChanges(isLoading: Boolean) {
        _isPlayerLoading.postValue(isLoading)
    }

    fun onOpenConnectStreamError() {
        refresh()
    }

    fun onStreamerFollowClicked() {
        // Without a loaded streamer there is nothing to follow.
        val streamer = streamUser.value ?: return
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
            return
        }
        // Skips following yourself and streamers already followed; a request also needs a known
        // stream id.
        if (accountManager.user.id != streamer.id && !streamer.isFollowedByYou) {
            stream.value?.id?.also { streamId ->
                viewModelScope.launch {
                    accountManager.subscribeUserById(streamer.id, streamId)
                        .onStart {
                            // The change is applied before the request finishes, so the count
                            // rises at once, e.g. 10 becomes 11.
                            streamer.isFollowedByYou = true
                            streamer.subscribersCount++
                        }
                        .map { success -> Result.success(success) }
                        .catch {
                            streamer.isFollowedByYou = false
                            // Rollback clamps at zero so the count can't go negative.
                            streamer.subscribersCount =
                                kotlin.math.max(0, streamer.subscribersCount - 1)
                            emit(Result.failure(it))
                        }
                        .collect { result ->
                            when {
                                // A failure result always carries its exception here, since it is
                                // built only in the catch.
                                result.isFailure -> handleError(result.exceptionOrNull()!!)
                                else -> hideFollowBtns.postValue(Unit)
                            }
                        }
                }
            }
        }
    }

    fun restartTimerForShowFollowUserPrompt() {
        showFollowUserPromptJob?.cancel()
        // A missing streamer counts as not followed, so the timer still starts.
        val streamerIsFollowed = streamUser.value?.isFollowedByYou == true
        when {
            streamerIsFollowed || ToggleControl.isHideFollowPrompt -> {
                showFollowUserPrompt.value = false
            }
            else -> {
                showFollowUserPromptJob = viewModelScope.launch {
                    delay(60000L)
                    // Conditions are checked again after the 60 s wait because they may have
                    // changed. The prompt shows only if the toggle is off, the user is authorized
                    // and the streamer is known and not followed; a null streamer makes the last
                    // test true, so the prompt stays hidden.
                    showFollowUserPrompt.value = !(
                            ToggleControl.isHideFollowPrompt
                                    || !accountManager.isAuthorized()
                                    || streamUser.value?.isFollowedByYou != false
                            )
                }
            }
        }
    }
}
