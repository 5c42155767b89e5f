/*
 * Keeps one process-wide swipe feed for two tabs: the general feed and a location-filtered nearby
 * feed. It also stores the nearby filters and sends likes. A call to refresh() or one of the
 * request methods fires one network request. Its callback goes through obtainFeedResponse, which
 * removes duplicates, appends to the shared cards list and posts cardsNotify so the UI rereads
 * cards, isLoading and isBottomPagingEnabled. At most one request of each kind is in flight, and
 * starting a general feed request cancels the nearby one. A callback that arrives after currentTab
 * has changed throws away its response and refreshes for the new tab.
 */
package cool.blaster.ui.feed

import android.os.SystemClock
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.CardData
import cool.blaster.api.data.FeedFilters
import cool.blaster.api.data.Gender
import cool.blaster.api.data.ParsedLocation
import cool.blaster.api.data.ResponseUsers
import cool.blaster.api.data.UserData
import cool.blaster.api.method.FeedRequest
import cool.blaster.api.method.NearbyFeedRequest
import cool.blaster.api.worker.SendEmotionWorker
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.app.NotificationCenter
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule
import cool.blaster.data.storage.storageProperty
import cool.blaster.domain.interactors.InteractorsModule
import cool.blaster.domain.interactors.feed.CheckRewindAllowedForUserByIdInteractor
import cool.blaster.preload.PreloadManager
import cool.blaster.util.LocationUtil
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.ts
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object FeedManager {

    private const val LAST_FEED_TAB = "feed.last_tab"
    /**
     * Tab ids compared against currentTab by isFeedCurrentTab and isNearbyCurrentTab; any other
     * value makes refresh() request nothing.
     */
    const val TAB_FEED = 0
    const val TAB_NEARBY = 1

    /**
     * Лимит возраста на фильтрации. минимум
     */
    const val FILTER_AGE_MIN = 18
    /**
     * Лимит возраста на фильтрации. максимум
     */
    const val FILTER_AGE_MAX = 50

    /**
     * Decides which request refresh() sends; request callbacks check it again when they arrive.
     */
    var currentTab: Int = TAB_FEED
    /**
     * Null means no page has arrived since the last refresh(), while an empty list means a page
     * arrived with no usable users. CopyOnWriteArrayList lets UI code iterate a snapshot while a
     * response appends.
     */
    var cards: CopyOnWriteArrayList<UserData>? = null
    /**
     * Starts true so the UI shows loading before the first request; request starts set it true and
     * completions or clearLoadingState set it false.
     */
    var isLoading: Boolean = true
    /**
     * Set true by refresh() and then to whether the last response had at least 10 users.
     */
    var isBottomPagingEnabled = false

    /**
     * Ключ для отображения подсказки на вкладке нейбара, с инфой что можно изменить фильтры
     */
    private val isFeedFiltersShowcaseShowedStorage: Storage<Boolean> by lazy {
        StorageModule.isFeedFiltersShowcaseShowedStorage
    }

    /**
     * Ключ для хранения выбора пола в фильтрах фида
     *
     * Есть 3 вариант:
     * - Мужчины + Женщины
     * - Мужчины
     * - Женщины
     *
     * По этому var name = множественное число
     *
     * по умолчанию : Мужчины + Женщины
     */
    private val genderStorage: Storage<Set<Gender>> by lazy {
        StorageModule.feedGenderFilterStorage
    }

    /**
     * Ключ для хранения выбора возраста в фильтрах фида
     *
     * fromAge..toAge
     *
     * По умолчанию [FILTER_AGE_MIN] .. [FILTER_AGE_MAX]
     */
    private val ageRangeStorage: Storage<IntRange> by lazy {
        StorageModule.feedAgeRangeFilterStorage
    }

    /**
     * Ключ для хранения выбора расстояния в фильтрах фида
     *
     * maxDistance
     *
     * По умолчанию: 1000
     */
    private val distanceStorage: Storage<Int> by lazy {
        StorageModule.feedDistanceFilterStorage
    }


    /**
     * Consulted only by isRewindAllow, and only when the nearby tab is current.
     */
    private val checkRewindAllowedInteractor: CheckRewindAllowedForUserByIdInteractor =
            InteractorsModule.checkRewindAllowedInteractor

    /**
     * Non-null while a request is in flight; each callback nulls its own field before doing
     * anything else.
     */
    private var nearbyFeedRequest: NearbyFeedRequest? = null
    private var feedRequest: FeedRequest? = null

    /**
     * Value of SystemClock.elapsedRealtime() at the last accepted nearby paging call; the initial
     * 0 lets the first one through.
     */
    private var lastPagingRequestTime: Long = 0

    /**
     * Copied from every response handled by obtainFeedResponse.
     */
    var lastInCache = false

    /**
     * Значение флага, можно ли показать диалог showcaseAction. см [isFeedFiltersShowcaseShowedStorage]
     */
    var isFeedFiltersShowcaseShowed by storageProperty(isFeedFiltersShowcaseShowedStorage, false)

    /**
     * Значение текущего фильтра по полу. см [genderStorage]
     */
    var gendersFilter by storageProperty(genderStorage, setOf(Gender.MALE, Gender.FEMALE))

    /**
     * Значение текущего фильтра по возрасту. см [ageRangeStorage]
     */
    var ageRangeFilter by storageProperty(ageRangeStorage, IntRange(FILTER_AGE_MIN, FILTER_AGE_MAX))

    /**
     * Значение текущего фильтра по расстоянию. см [distanceStorage]
     */
    var distanceFilter by storageProperty(distanceStorage, 1000)


    /**
     * Exceptions thrown by the fire-and-forget like calls come here and are only logged.
     */
    val likesExceptionsHandler = CoroutineExceptionHandler { _, error ->
        loge("Feed manager", "Error", error)
    }

    fun dislike(id: Long, card: CardData) {

    }

    /**
     * Runs on Dispatchers.IO in GlobalScope, so the caller gets no result and failures only reach
     * likesExceptionsHandler; streamId is passed to the API as is, null included.
     */
    fun likeCard(card: CardData, streamId: Long? = null) {
        GlobalScope.launch(Dispatchers.IO + likesExceptionsHandler) {
            NetworkModule.blasterApi.likeCard(
                    card.id,
                    streamId
            )
        }
    }

    /**
     * Same fire-and-forget pattern as likeCard, with only the card id.
     */
    fun cancelLikeCard(card: CardData) {
        GlobalScope.launch(Dispatchers.IO + likesExceptionsHandler) {
            NetworkModule.blasterApi.cancelLikeCard(
                    card.id
            )
        }
    }

    /**
     * Применение фильтров
     *
     * @param genders набор полов которые подходят
     * @param ageRange значения [FILTER_AGE_MIN] .. [FILTER_AGE_MAX]
     * @param distance максимальное расстояние от которого можно показывать юзеров
     *
     * Значения по умолчанию:
     * @param genders [gendersFilter]
     * @param ageRange [ageRangeFilter]
     * @param distance [distanceFilter]
     */
    fun applyFiltersIfChanged(genders: Set<Gender> = gendersFilter,
                              ageRange: IntRange = ageRangeFilter,
                              distance: Int = distanceFilter) {
        // The gender sets are compared as arrays in their iteration order, and the ranges by their
        // bounds.
        val isChanged =
                !gendersFilter.toTypedArray().contentDeepEquals(genders.toTypedArray())
                        || ageRangeFilter != ageRange
                        || distanceFilter != distance

        // Storage is written and refresh() is called only on a difference, so reapplying the
        // current values costs no request.
        if (isChanged) {
            gendersFilter = genders
            ageRangeFilter = ageRange
            distanceFilter = distance

            refresh()
        }
    }

    /**
     * Сброс всех фильтров на дефотные.
     * см:
     * - [genderStorage]
     * - [ageRangeStorage]
     * - [distanceStorage]
     */
    fun resetFilters() {
        // Goes through applyFiltersIfChanged, so resetting filters that are already at their
        // defaults triggers no refresh.
        applyFiltersIfChanged(
                genders = setOf(Gender.MALE, Gender.FEMALE),
                ageRange = IntRange(FILTER_AGE_MIN, FILTER_AGE_MAX),
                distance = 1000
        )
    }

    fun isFeedCurrentTab() = currentTab == TAB_FEED

    fun isNearbyCurrentTab() = currentTab == TAB_NEARBY

    /**
     * Возвращает true только тогда, когда таб = nearby и showcase еще не показывался
     */
    fun isNeedShowFiltersShowcase() = isNearbyCurrentTab() && !isFeedFiltersShowcaseShowed

    /**
     * Likes are available when restLikes is positive, or when a cooldown exists and ts()/1000 has
     * passed it. For example, restLikes 0 with cooldown 1000 and ts()/1000 = 1001 gives true; a
     * null cooldown gives false.
     */
    fun isLikesAvailable(): Boolean {
        return if (AccountManager.user.restLikes > 0) true
        else {
            val likesCooldown = AccountManager.user.likesLimitCooldown
            if (likesCooldown != null && (ts() / 1000L) > likesCooldown) true
            else false
        }
    }

    /**
     * The general feed tab always allows rewind without calling the interactor; only the nearby
     * tab suspends on it.
     */
    suspend fun isRewindAllow(userId: Long) =
            isFeedCurrentTab() || checkRewindAllowedInteractor.execute(userId)

    /**
     * Поток, информирующий о изменении фильтра по возрасту
     */
    fun ageRangeFilterChanges() = ageRangeStorage.changesNotNull()

    /**
     * Resets to a loading, pageable, empty state and notifies before requesting, so the UI drops
     * old cards at once.
     */
    fun refresh() {
        logd("FeedManager", "refresh()")
        isBottomPagingEnabled = true
        isLoading = true
        // Clearing before nulling also empties the list for anyone still holding the old
        // reference.
        cards?.clear()
        cards = null
        NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
        if (isFeedCurrentTab()) requestFeed() else if (isNearbyCurrentTab()) requestNearbyFeed()
    }

    /**
     * An accepted page is appended to cards; a paging call with new users posts just those users,
     * and every other case posts a bare cardsNotify.
     */
    internal fun obtainFeedResponse(response: ResponseUsers, isPaging: Boolean) {
        lastInCache = response.lastInCache

        val size = response.users.size
        val arr = ArrayList<UserData>(size)

        // An empty first page is an empty list, so the empty feed shows rather than the error.
        if (cards == null) {
            cards = CopyOnWriteArrayList()
        }
        if (response.users.isNotEmpty()) {
            for (user in response.users) {
                // Users already in cards are skipped, so an overlapping page adds only new
                // entries.
                if (isCanAddUserToList(user)) {
                    arr.add(user)
                }
            }

            val firstUser = arr.firstOrNull()
            logd("FeedManager", "First user id: ${firstUser?.id}")

            if (firstUser != null) {
                // Only the first accepted user's target card is warmed up: its images are
                // prefetched and, for video, its main URI is queued for preloading.
                val card = firstUser.getCards(firstUser.targetIndex)
                if (card != null) {
                    Application.prefetchImages(card.currentCard.allImagesUri)
                    if (card.currentCard.isVideo()) {
                        PreloadManager.addPreloadTask(card.currentCard.mainUri)
                    }
                }
            }

            cards?.addAll(arr)
        }

        // Counts the raw response before de-duplication; for example, 9 users turns bottom paging
        // off, while 10 duplicates keep it on.
        isBottomPagingEnabled = response.users.size >= 10

        // Throws if Application.context is still null.
        val ctx = Application.context!!
        SendEmotionWorker.go(ctx)

        isLoading = false
        if (isPaging && arr.isNotEmpty()) NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify, arr)
        else NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
    }

    /**
     * Linear scan over cards; a match needs both id and targetCardId, so the same user with a
     * different target card is still added.
     */
    private fun isCanAddUserToList(item: UserData): Boolean {
        cards?.let {
            val size = it.size
            for (i in 0 until size) {
                if (it[i].id == item.id && it[i].targetCardId == item.targetCardId) return false
            }
        }
        return true
    }

    fun isCurrentFeedAccessAllowed(): Boolean {
        return true
    }

    /**
     * Returns without doing anything while a general feed request is pending; otherwise it cancels
     * any nearby request so only one feed kind is in flight.
     */
    fun requestFeed(isPaging: Boolean = false) {

        if (feedRequest != null) {
            logd("FeedManager", "Can't requestFeed. Reason: request is active")
            return
        }

        nearbyFeedRequest?.cancel()
        nearbyFeedRequest = null

        isLoading = true
        NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
        val request = FeedRequest()
        feedRequest = request
        feedRequest?.execute { response, _ ->
            if (!isFeedCurrentTab()) {
                feedRequest = null
                refresh()
                return@execute
            }

            if (response != null) {
                logd("FeedManager", "Feed cards has been received. Size: ${response.users.size}. Is paging: $isPaging. Last in cache: ${response.lastInCache}")
                feedRequest = null
                obtainFeedResponse(response, isPaging)
            } else {
                feedRequest = null
                isLoading = false
                NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
            }
        }
    }

    fun requestNearbyFeed(isPaging: Boolean = false) {
        // Paging calls are throttled to one per second: with the last one at 5000 ms, a call at
        // 5800 (delta 800) returns, while one at 6200 proceeds and stores 6200.
        if (isPaging) {
            val now = SystemClock.elapsedRealtime()
            val delta = now - lastPagingRequestTime
            if (delta <= 1000) return
            lastPagingRequestTime = now
        }

        logd("FeedManager", "requestCards()")
        isLoading = true
        NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
        // The nearby request needs a resolved location first, so createFeedRequest runs only from
        // this listener.
        LocationUtil.getLocationNew(object : LocationUtil.LocationEventListener {
            override fun onAddressReceived(parsedLocation: ParsedLocation) {
                logd("FeedManager", "onAddressReceived. Location: $parsedLocation")
                if (isCurrentFeedAccessAllowed()) {
                    logd("FeedManager", "isFeedAccessAllowed. Start request")
                    createFeedRequest(parsedLocation, isPaging)
                } else {
                    logd("FeedManager", "Feed access is not allowed")
                    clearLoadingState()
                    NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
                }
            }

            override fun onAddressReceivedError(reason: String) {
                loge(msg = "onAddressReceivedError. Error: $reason")
                clearLoadingState()
                // Reasons are matched by exact text. The two known location reasons post a
                // placeholder state instead of cardsNotify, and other errors during paging post
                // nothing.
                when {
                    "Location is disabled" == reason -> NotificationCenter.postNotificationUI(NotificationCenter.locationPlaceholderStateNotify, 2)
                    "Location permission has not granted totally" == reason -> NotificationCenter.postNotificationUI(NotificationCenter.locationPlaceholderStateNotify, 1)
                    !isPaging -> NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
                }
            }
        })
    }

    /**
     * Ends loading and cancels both in-flight requests, so their callbacks no longer need to be
     * waited for.
     */
    fun clearLoadingState() {
        isLoading = false

        nearbyFeedRequest?.cancel()
        nearbyFeedRequest = null

        feedRequest?.cancel()
        feedRequest = null
    }

    fun createFeedRequest(location: ParsedLocation, isPaging: Boolean) {

        val genderFilter = run {
            // singleOrNull yields null for both genders (and for an empty set), which maps to
            // "any"; a single gender maps to its own value.
            when (gendersFilter.singleOrNull()) {
                null -> "any"// both
                Gender.MALE -> "male"
                Gender.FEMALE -> "female"
            }
        }

        val filters = FeedFilters(
                location = location,
                gender = genderFilter,
                ageFrom = ageRangeFilter.first,
                ageTo = ageRangeFilter.last,
                distance = distanceFilter
        )

        // A nearby request already in flight with equal filters is left to finish rather than sent
        // again.
        if (nearbyFeedRequest?.feedFilters == filters) return

        // A request with different filters is cancelled and replaced, so only the newest filters
        // produce a response.
        nearbyFeedRequest?.cancel()

        val request = NearbyFeedRequest(filters)
        nearbyFeedRequest = request
        nearbyFeedRequest?.execute { response, _ ->

            if (!isNearbyCurrentTab()) {
                nearbyFeedRequest = null
                refresh()
                return@execute
            }

            if (response != null) {
                logd("FeedManager", "Feed cards has been received. Size: ${response.users.size}. Is paging: $isPaging. Last in cache: ${response.lastInCache}")
                nearbyFeedRequest = null
                obtainFeedResponse(response, isPaging)
            } else {
                nearbyFeedRequest = null
                isLoading = false
                NotificationCenter.postNotificationUI(NotificationCenter.cardsNotify)
            }
        }
    }

}
