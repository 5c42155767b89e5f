/*
 * StreamsManager is a process-wide singleton for live-stream features. It wraps REST calls as
 * flows that run on the IO dispatcher and filters socket event streams by stream id. It also keeps
 * local state: the stream feed, the viewer list, like counts and gift combos. Loaded feed and
 * viewer data are written to storage-backed properties, so storage-change observers see every load
 * as well as the caller. Likes and gifts reach observers through shared broadcast channels. The
 * viewer refresh loop runs in GlobalScope until clear or stopViewersRefreshLoop cancels it.
 */
package cool.blaster.app

import cool.ToggleControl
import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.stream.StreamBalanceData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.api.data.stream.StreamFinishViewer
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.api.data.stream.StreamListResponse
import cool.blaster.api.data.stream.StreamUserMessageData
import cool.blaster.api.data.stream.StreamViewersCountData
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.api.method.LeaderboardResponse
import cool.blaster.api.socket.WebSocketManager
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.storageProperty
import cool.blaster.domain.entity.StreamMessage
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.util.bufferTimeout
import cool.blaster.util.minimumEachDelay

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

object StreamsManager {
    internal val blasterApi: BlasterApi = NetworkModule.blasterApi
    internal val accountManager = AccountManager
    internal val toggleControl = ToggleControl
    /**
     * The storageProperty delegate for streamFeed receives this storage when the object is
     * initialized, so lazy creation happens as soon as the object is first used.
     */
    internal val streamFeedStorage: Storage<StreamListResponse> by lazy {
        StreamFeedStorageProvider()
    }
    internal val currentStreamViewersStorage: Storage<StreamViewersData> by lazy {
        CurrentStreamViewersStorageProvider()
    }
    /**
     * Holds the pair (streamId, likes count), and (0, 0) means no stream yet. Because the channel
     * is conflated, a new subscriber first receives the latest pair, which observeLikesCount then
     * filters by stream.
     */
    internal val likesCount = ConflatedBroadcastChannel<Pair<Long, Int>>(Pair(0L, 0))
    /**
     * Broadcast channels do not replay events sent before a subscriber opened, so gifts or
     * messages broadcast with no observer are not delivered later.
     */
    internal val onMessageSendChannel = BroadcastChannel<StreamUserMessageData>(1)
    internal val onGiftReceiveChannel = BroadcastChannel<StreamNewGiftInfo>(1)
    /**
     * Holds the open gift combos. processingComboGift is the only code that prunes, updates or
     * appends entries.
     */
    private val comboReceiveGifts = mutableListOf<StreamNewGiftInfo>()
    /**
     * Carries the emoji of the most recent local like, which sendLike sets and observeLikes merges
     * in.
     */
    internal val localLike = MutableStateFlow<String?>(null)
    private var currentStreamViewersRefreshJob: Job? = null

    /**
     * Only loadStreamList assigns this. Each assignment goes through the storage, so
     * streamListChanges emits it too.
     */
    var streamFeed: StreamListResponse by storageProperty(streamFeedStorage, StreamListResponse())
        private set
    /**
     * Written by loadViewers and by the refresh loop. processingComboGift reads it to rank a gift
     * sender.
     */
    var viewers: StreamViewersData by storageProperty(currentStreamViewersStorage, StreamViewersData(emptyList(), 0))
        private set

    init {
        GlobalScope.launch {
            // Each socket batch of gifts is flattened in order and merged into combos one at a
            // time, and the result is broadcast. This collector lives as long as the process.
            WebSocketManager.socketListener.streamGiftsNew()
                .flatMapConcat { it.asFlow() }
                .map { processingComboGift(it) }
                .collect { onGiftReceiveChannel.send(it) }
        }
    }

    fun streamListChanges(): Flow<StreamListResponse> = streamFeedStorage.changesNotNull()

    fun loadStreamList(): Flow<StreamListResponse> = flow {
        val response = blasterApi.streamList()
        // The response is stored before it is emitted, so storage observers and this flow's
        // collector get the same data.
        streamFeed = response
        emit(response)
    }.flowOn(Dispatchers.IO)

    fun loadStreamByUserId(userId: Long): Flow<StreamData> = LoadStreamByUserIdFlow(userId).flowOn(Dispatchers.IO)

    fun createStream(title: String): Flow<StreamData> = CreateStreamFlow(title).flowOn(Dispatchers.IO)

    fun obsStreamLink(): Flow<String> = flow {
        emit(blasterApi.streamObsLink().link)
    }.flowOn(Dispatchers.IO)

    /**
     * Return gift info after it's sent.
     */
    fun observeGiftSent(streamId: Long): Flow<StreamNewGiftInfo> = observeNewGift(streamId)
        .filter { it.gift.user.id == accountManager.user?.id }

    /**
     * Return emoji of new likes.
     */
    fun observeLikes(streamId: Long): Flow<String> =
        WebSocketManager.socketListener.streamLikes()
            .filter { it.streamId == streamId }
            .flatMapConcat { likes ->
                likesCount.send(Pair(streamId, likes.likesCount))
                // The server count replaces any optimistic count that sendLike added. Then each
                // emoji in the batch is emitted separately.
                likes.emojis.asFlow()
            }
            .let {
                // drop(1) skips the value the StateFlow already holds, so a new subscriber does
                // not replay an old local like. The streamId filter lets a local like through only
                // while likesCount belongs to this stream, and sendLike arranges that before it
                // sets localLike.
                merge(
                    it,
                    localLike.asStateFlow().drop(1).filterNotNull()
                        .filter { likesCount.value.first == streamId }
                )
            }

    fun observeLikesCount(streamId: Long): Flow<Int> =
        likesCount.asFlow()
            .filter { it.first == streamId }
            .map { it.second }

    /**
     * Gifts arrive here already combo-merged by processingComboGift, so one gift id may repeat
     * with a growing count.
     */
    fun observeNewGift(streamId: Long): Flow<StreamNewGiftInfo> = onGiftReceiveChannel.asFlow()
        .filter { it.gift.streamId == streamId }

    /**
     * Return flow of new message or inner states
     */
    fun observeNewMessage(streamId: Long, userId: Long): Flow<StreamMessage> = merge(
        WebSocketManager.socketListener.streamSystemMessageNew()
            .map { StreamMessage.SystemMessage(userId == it.user?.id, it) },
        WebSocketManager.socketListener.streamUserMessagesNew()
            .flatMapConcat { it.asFlow() }
            .bufferTimeout(3, 400)
            .minimumEachDelay(400)
            .flatMapConcat { listOfMessages ->
                listOfMessages.map { listOf(it).asFlow() }.merge()
            }
            .map { StreamMessage.UserMessage(userId == it.user.id, it) },
        onMessageSendChannel.asFlow().map { StreamMessage.UserMessage(userId == it.user.id, it) },
        onGiftReceiveChannel.asFlow().map { StreamMessage.NewGiftMessage(it) }
    ).filter { it.streamId == streamId }

    /**
     * Return result of finishing stream by id.
     */
    fun finishStreamById(streamId: Long): Flow<StreamFinish> = FinishStreamByIdFlow(streamId).flowOn(Dispatchers.IO)

    fun loadLeaderboardViewers(userId: Long, period: String): Flow<LeaderboardResponse> = flow {
        emit(blasterApi.leaderboard(userId, period))
    }.flowOn(Dispatchers.IO)

    fun loadLeaderboardStreamers(userId: Long, period: String): Flow<LeaderboardResponse> = flow {
        emit(blasterApi.leaderboardStreamers(userId, period))
    }.flowOn(Dispatchers.IO)

    /**
     * Return link for sharing current stream.
     */
    fun linkShareCurrentStream(streamId: Long): Flow<String> = flow {
        emit(blasterApi.streamLink(streamId).link)
    }.flowOn(Dispatchers.IO)

    /**
     * Share current stream with the users chosen by user.
     */
    fun shareCurrentStream(streamId: Long, userIds: List<Long>): Flow<Unit> = flow {
        shareCurrentStreamFlow(streamId, userIds)
    }.flowOn(Dispatchers.IO)

    /**
     * Load viewers for signed in user's current stream.
     */
    fun loadViewers(streamId: Long): Flow<StreamViewersData> = flow {
        val data = blasterApi.streamViewers(streamId)
        // Saving first means observeViewersCurrentStream also emits this list.
        viewers = data
        emit(data)
    }.flowOn(Dispatchers.IO)

    /**
     * Observe viewers for signed in user's current stream.
     */
    fun observeViewersCurrentStream(): Flow<StreamViewersData> = currentStreamViewersStorage.changesNotNull()

    /**
     * Observe viewers count for current stream of signed in user.
     */
    fun observeViewersCount(): Flow<StreamViewersCountData> = WebSocketManager.socketListener.streamViewersCountUpdates()

    /**
     * Observe signed in user's balance changes
     */
    fun observeBalance(): Flow<StreamBalanceData> = WebSocketManager.socketListener.streamBalanceUpdates()

    fun sendLike(streamId: Long, emoji: String) {
        // Adds to the count only if it already belongs to this stream. For example, (5, 10) with
        // sendLike(5, …) gives (5, 11), but (7, 10) gives (5, 1).
        val likesCountInitial = likesCount.value.first.takeIf { it == streamId }
            ?.let { likesCount.value.second } ?: 0
        // A conflated channel never suspends a send, so this call does not block.
        likesCount.trySendBlocking(Pair(streamId, likesCountInitial + 1))
        // Set after likesCount so that observeLikes' stream check already sees this streamId.
        localLike.value = emoji
        WebSocketManager.sendStreamLike(streamId, emoji)
    }

    /**
     * Send gift.
     */
    fun sendGift(streamId: Long, giftId: Long): Flow<StreamNewGiftInfo> = flow {
        sendGift(streamId, giftId, this)
    }.flowOn(Dispatchers.IO)

    /**
     * Send message. Message sends be server to all listeners, including you.
     * Use [uuid] for identify your message.
     */
    fun sendMessage(uuid: UUID, streamId: Long, text: String): Flow<StreamUserMessageData> = flow {
        sendMessageFlow(streamId, text, uuid)
    }.flowOn(Dispatchers.IO)

    fun observeFinish(): Flow<StreamFinishViewer> = WebSocketManager.socketListener.streamFinishNotify()

    fun observeFinishForCaster(): Flow<StreamFinish> = WebSocketManager.socketListener.streamFinishCasterNotify()

    fun clear() {
        stopViewersRefreshLoop()
    }

    /**
     * Each viewer-count update from the socket triggers a fresh viewer-list load for streamId. The
     * existing loop is cancelled first, so only one loop runs at a time.
     */
    internal fun startViewersRefreshLoop(streamId: Long) {
        stopViewersRefreshLoop()
        currentStreamViewersRefreshJob = GlobalScope.launch(Dispatchers.IO) {
            observeViewersCount().collect {
                try {
                    viewers = blasterApi.streamViewers(streamId)
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets stopViewersRefreshLoop actually end the
                    // collection instead of having it swallowed below.
                    throw e
                } catch (e: Exception) {
                    // The next viewer-count update reloads the list again.
                }
            }
        }
    }

    internal fun stopViewersRefreshLoop() {
        // The reference is not cleared, so calling this again only cancels an already finished
        // job.
        currentStreamViewersRefreshJob?.cancel()
    }

    // Repeated gifts of the same kind are merged into one combo entry.
    internal fun processingComboGift(data: StreamGiftData): StreamNewGiftInfo =
        comboReceiveGifts.run {
            // First, combos idle longer than COMBO_DELAY_MILLIS are dropped. A gift with a
            // matching id and a new uuid adds its count, so 2 plus 3 gives 5. The same uuid is a
            // repeat delivery and returns the entry unchanged. Otherwise a new entry starts, with
            // rank equal to the sender's position in viewers plus one, or 0 if the sender is
            // absent.
            removeAll { System.currentTimeMillis() - it.lastGiftTime > COMBO_DELAY_MILLIS }
            (indexOfFirst { it.gift.id == data.id }.takeIf { it != -1 }?.let { index ->
                get(index).let { info ->
                    if (info.gift.uuid != data.uuid) {
                        // Updating lastGiftTime keeps the combo open for another full window after
                        // each merged gift.
                        info.copy(
                            gift = data,
                            count = info.count + data.count,
                            lastGiftTime = System.currentTimeMillis()
                        ).apply { set(index, this) }
                    } else info
                }
            } ?: StreamNewGiftInfo(
                UUID.randomUUID(),
                data,
                data.count,
                viewers.users.indexOfFirst { it.id == data.user.id }.let { it + 1 },
                System.currentTimeMillis(),
                COMBO_DELAY_MILLIS
            ).also { add(it) })
        }


    /**
     * Builds a message for the signed-in user, or a null user if no one is signed in, with FAKE_ID
     * in place of a server id. The uuid lets the caller match it to the server's echo of the same
     * message.
     */
    internal fun createFakeMessage(
        streamId: Long,
        text: String,
        uuid: UUID
    ): StreamUserMessageData {
        val signedInUser = accountManager.user
        return StreamUserMessageData(
            FAKE_ID,
            streamId,
            uuid,
            signedInUser,
            text.trim()
        )
    }

    private const val FAKE_ID = -1L
    /**
     * Window in milliseconds during which gifts with the same id keep merging into one combo.
     */
    private const val COMBO_DELAY_MILLIS = 3000L
}
