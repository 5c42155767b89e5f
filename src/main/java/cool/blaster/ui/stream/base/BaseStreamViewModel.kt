/*
 * Backs a live stream screen: stream data comes from the delegated LceController, and the rest of
 * the UI state is derived from it as LiveData, such as the mapped stream, the viewers of the
 * current stream and whether the follow button shows. One-shot SingleLiveEvents carry navigation
 * and message events to the view. The init block starts coroutines in viewModelScope for auth
 * changes, messages, gifts, the likes count and the stream URL. Screens call prepare before use,
 * drive the lifecycle hooks that toggle WebSocketManager.isKeepConnect, and hold the like button
 * to send random emoji likes in a loop.
 */
package cool.blaster.ui.stream.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.api.socket.WebSocketManager
import cool.blaster.app.AccountManager
import cool.blaster.app.ConfigManager
import cool.blaster.app.InAppNotificationManager
import cool.blaster.app.StreamsManager
import cool.blaster.domain.entity.StreamMessage
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.combineLiveData
import cool.blaster.util.isNotNull
import cool.emoji.EmojiData
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The data value and reset come from LceControllerImpl through delegation, so every derived value
 * here starts from data.
 */
abstract class BaseStreamViewModel : ViewModel(), LceController<StreamData> by LceControllerImpl() {
    /**
     * Makes prepare run initStates only once; only clearStates sets it back to false.
     */
    private var isPrepared = false
    /**
     * Nothing sets this back to false, so onFirstResume runs once for each view model instance.
     */
    private var isResumed = false
    /**
     * Holds the running like loop, so there is at most one loop to cancel.
     */
    private var sendLikesLooperJob: Job? = null

    private val accountManager by lazy { AccountManager }
    internal val streamsManager by lazy { StreamsManager }
    internal val notificationManager by lazy { InAppNotificationManager }
    private val configManager by lazy { ConfigManager }

    /**
     * Writable source for streamUrl; clearStates sets it to null.
     */
    internal val _streamUrl = MutableLiveData<String>()

    val stream by lazy { data.map(StreamMapper()::apply) }

    val streamUrl: LiveData<String> = _streamUrl.distinctUntilChanged()

    val isStreamFinish by lazy {
        finishReason.isNotNull().distinctUntilChanged()
    }

    val finishReason by lazy(FinishReasonLambda(this))

    /**
     * An update passes only when no stream is known yet or its streamId matches the current stream
     * id, so viewer counts for another stream are dropped.
     */
    val viewers: LiveData<StreamViewersData> = streamsManager.observeViewersCurrentStream()
        .filter { stream.value.let { s -> s == null || s.id == it.streamId } }
        .asLiveData()

    val viewersCount by lazy(ViewersCountLiveDataFactory(this))
    val starsCount by lazy(StarsCountLiveDataFactory(this))
    internal val _likesCount = MutableLiveData<Int>()
    val likesCount: LiveData<Int> get() = _likesCount

    val streamUser by lazy { stream.map { it?.user } }
    /**
     * Recomputed on each auth change or stream user change; hidden when there is no streamer or
     * when the streamer is the signed-in account.
     */
    val isFollowButtonVisible by lazy {
        combineLiveData(
            accountManager.authChanges().asLiveData(),
            streamUser
        ) { _, user -> user != null && user.id != accountManager.user.id }
    }

    val newBroadcastMessage = SingleLiveEvent<StreamMessage>()
    val newInlineMessage = SingleLiveEvent<StreamMessage>()
    val newGift = SingleLiveEvent<StreamNewGiftInfo>()
    val newLike = SingleLiveEvent<String>()
    val focusMessageInput = SingleLiveEvent<Unit>()
    val removeUserMessageItem = SingleLiveEvent<UUID>()

    val openViewersLeaderBoard = SingleLiveEvent<StreamData>()
    val openStreamersLeaderBoard = SingleLiveEvent<StreamData>()
    val openGiftsStore = SingleLiveEvent<Pair<Long, Long?>>()
    val openProfileInfo = SingleLiveEvent<UserData>()
    val openLoginScreen = SingleLiveEvent<Unit>()
    val navigationBack = SingleLiveEvent<Unit>()
    val showSharePopup = SingleLiveEvent<String>()
    val openViewersList = SingleLiveEvent<StreamData>()
    val openShareDialog = SingleLiveEvent<StreamData>()

    init {
        viewModelScope.launch {
            accountManager
                .authChanges()
                .collect()
        }

        // Each auth change that leaves the user authorized calls reset on the delegated state.
        viewModelScope.launch {
            accountManager
                .authChanges()
                .filter { accountManager.isAuthorized() }
                .onEach { reset() }
                .collect()
        }

        viewModelScope.launch { collectBroadcastMessages() }
        viewModelScope.launch { collectGifts() }
        viewModelScope.launch { collectInlineMessages() }
        viewModelScope.launch { init() }
        viewModelScope.launch { LikesCountSync(this@BaseStreamViewModel).collectLikesCount() }
        viewModelScope.launch { StreamUrlSync(this@BaseStreamViewModel).collectStreamUrl() }
    }

    /**
     * Safe to call repeatedly: initStates runs only on the first call after creation or after
     * clearStates.
     */
    fun prepare() {
        if (!isPrepared) {
            initStates()
            isPrepared = true
        }
    }

    /**
     * Clears the URL and the loaded state, then lets the next prepare call run initStates again.
     */
    open fun clearStates() {
        _streamUrl.value = null
        reset()
        isPrepared = false
    }

    fun onMessagePlaceholderClicked() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
        } else {
            focusMessageInput.postValue(Unit)
        }
    }

    /**
     * Blank input and a missing stream are ignored; each accepted message gets its own random
     * UUID, which is passed along with it.
     */
    fun onMessageEntered(text: String) {
        if (text.isBlank()) return
        val streamId = stream.value?.id ?: return
        val uid = UUID.randomUUID()
        viewModelScope.launch { sendMessageWithRetry(uuid = uid, streamId = streamId, text = text) }
    }

    fun onViewersCountClicked() {
        stream.value?.let { openViewersList.postValue(it) }
    }

    /**
     * Signed-in users get the share dialog, while others go straight to shareStream in a
     * coroutine.
     */
    fun onShareClicked() {
        val stream = stream.value ?: return
        if (accountManager.isAuthorized())
            openShareDialog.postValue(stream)
        else
            viewModelScope.launch { shareStream(stream) }
    }

    fun onGiftStoreClicked() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
        } else {
            stream.value?.id?.let { openGiftsStore.postValue(it to null) }
        }
    }

    fun onStreamerAvatarClicked() {
        // Reads the user from data directly and does nothing when no stream or user is loaded.
        onUserClicked(data.value?.user ?: return)
    }

    fun onUserClicked(user: UserData) {
        // Uses setValue, unlike the postValue calls elsewhere, so it must run on the main thread.
        openProfileInfo.value = user
    }

    fun onGiftItemClicked(streamGiftItem: StreamNewGiftInfo) {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
        } else {
            stream.value?.id?.let { openGiftsStore.postValue(it to streamGiftItem.gift.giftId) }
        }
    }

    fun onStarsCountClicked() {
        openViewersLeaderBoard.value = stream.value ?: return
    }

    fun onTopStreamersClicked() {
        openStreamersLeaderBoard.value = stream.value ?: return
    }

    /**
     * A signed-out press opens login, but a signed-out hold in onTouchHoldDown is ignored
     * silently.
     */
    fun onTouchLikeButtonDown() {
        if (!accountManager.isAuthorized()) {
            openLoginScreen.postValue(Unit)
            return
        }
        startSendLikesLoop()
    }

    fun onTouchHoldDown() {
        if (!accountManager.isAuthorized()) {
            return
        }
        startSendLikesLoop()
    }

    fun onTouchHoldUp() {
        stopSendLikesLoop()
    }

    open fun onBackPressed() {
        navigationBack.postValue(Unit)
    }

    /**
     * onResume and onPause both keep the socket connected; only onDestroy and onCleared release
     * it.
     */
    open fun onResume() {
        WebSocketManager.isKeepConnect = true
        if (!isResumed) {
            onFirstResume()
        }
        isResumed = true
    }

    open fun onPause() {
        WebSocketManager.isKeepConnect = true
    }

    open fun onDestroy() {
        WebSocketManager.isKeepConnect = false
    }

    override fun onCleared() {
        WebSocketManager.isKeepConnect = false
        super.onCleared()
    }

    open fun onFirstResume() {}
    open fun initStates() {}

    /**
     * The old job is cancelled first so repeated presses never stack loops. The loop ends only
     * when stopSendLikesLoop runs or viewModelScope is cancelled. Holding for one second sends a
     * like at 0, 200, 400, 600, 800 and about 1000 ms, so five or six likes.
     */
    private fun startSendLikesLoop() {
        sendLikesLooperJob?.cancel()
        sendLikesLooperJob = viewModelScope.launch {
            while (true) {
                sendRandomLike()
                delay(SEND_LIKES_REPEAT_DELAY)
            }
        }
    }

    private fun stopSendLikesLoop() {
        sendLikesLooperJob?.cancel()
    }

    /**
     * The upper bound of nextInt is exclusive, so with the 25 default positions the index is 0 to
     * 24. Each picked pair is used as group and index into EmojiData.data. With no stream loaded,
     * nothing is sent, but the loop keeps ticking.
     */
    private fun sendRandomLike() {
        val streamId = data.value?.id ?: return
        val positions =
            configManager.foundEmojis.ifEmpty { defaultAvailableEmojiPositions }
        val randomPos = positions[Random.nextInt(0, positions.size)]
        val emoji = EmojiData.data[randomPos.first][randomPos.second]
        streamsManager.sendLike(streamId, emoji)
    }

    companion object {
        /**
         * The pause in milliseconds between likes while the button is held.
         */
        private const val SEND_LIKES_REPEAT_DELAY = 200L
        const val GIFT_COMBO_DURATION = 3000L

        // (group, index) positions in EmojiData.data, used when the config has no emojis
        private val defaultAvailableEmojiPositions = listOf(
            0 to 15,
            0 to 70,
            0 to 137,
            0 to 179,
            0 to 197,
            0 to 317,
            0 to 338,
            1 to 156,
            1 to 159,
            1 to 160,
            3 to 310,
            4 to 47,
            5 to 54,
            6 to 0,
            6 to 1,
            6 to 2,
            6 to 3,
            6 to 4,
            6 to 5,
            6 to 6,
            6 to 7,
            6 to 8,
            6 to 12,
            6 to 15,
            6 to 252
        )
    }
}
