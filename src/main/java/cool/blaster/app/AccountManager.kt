/*
 * Keeps the signed-in account's state in one process-wide object: the user and balance live in
 * storages, while fake cards, like and dislike counts and notification switches are cached in
 * fields and mirrored to preferences. Card edits change the stored user's card objects in place
 * and then pass that same user to updateUser, which prunes fake cards that match uploaded ones,
 * writes the user back and notifies listeners. Network calls are wrapped in cold flows shifted to
 * Dispatchers.IO, so no request is sent until a caller collects the flow. The role and feature
 * properties all start with isAuthorized(), so a missing or temporary user reads as false for each
 * of them.
 */
package cool.blaster.app

import android.os.Build
import com.google.gson.reflect.TypeToken
import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule
import cool.blaster.api.auth.AuthHelper
import cool.blaster.api.data.Amount
import cool.blaster.api.data.CardData
import cool.blaster.api.data.EditProfileRequestData
import cool.blaster.api.data.LinkedAccount
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.UserData
import cool.blaster.api.data.UserInfoResponse
import cool.blaster.api.request.PhoneVerifyRequest
import cool.blaster.api.data.stream.TermsResponse
import cool.blaster.data.DataModule
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule
import cool.blaster.data.storage.storageProperty
import cool.blaster.im.MessagesController
import cool.blaster.ui.widget.MediaView
import cool.blaster.util.LocationUtil
import cool.blaster.util.clearPref
import cool.blaster.util.getBoolPref
import cool.blaster.util.getIntPref
import cool.blaster.util.getStringPref
import cool.blaster.util.isRuzke
import cool.blaster.util.logAppsFlyerEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.postUI
import cool.blaster.util.putBoolPref
import cool.blaster.util.putIntPref
import cool.blaster.util.putStringPref
import cool.blaster.util.removePref
import cool.blaster.util.toJson
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

object AccountManager {

    internal val blasterApi: BlasterApi by lazy { NetworkModule.blasterApi }

    internal val authHelper: AuthHelper by lazy { NetworkModule.authHelper }
    private val tokenStorage: Storage<String> by lazy { StorageModule.tokenStorage }
    private val userStorage: Storage<UserData> by lazy { StorageModule.userStorage }
    private val balanceStorage: Storage<UserBalance> by lazy { StorageModule.balanceStorage }

    /**
     * The second argument is the default handed to storageProperty: zero coins and zero stars. The
     * setter is internal, and loadBalance is the writer shown here.
     */
    var balance: UserBalance by storageProperty(balanceStorage, UserBalance(Amount.Coin(0), Amount.Star(0)))
        internal set

    fun balanceChanges(): Flow<UserBalance> = balanceStorage.changesNotNull()

    /**
     * Null means not yet read from preferences. The getters fill these fields on first use, and
     * logout sets them back to null so the next read reloads them.
     */
    private var _fakeCards: CopyOnWriteArrayList<CardData>? = null
    private var _notification_mutual: Boolean? = null
    private var _notification_new_reaction: Boolean? = null
    private var _notification_new_message: Boolean? = null

    public const val NOTIFICATION_MUTUAL = "settings_notifications_mutual"
    public const val NOTIFICATION_NEW_REACTION = "settings_notifications_new_reaction"
    public const val NOTIFICATION_NEW_MESSAGE = "settings_notifications_new_message"

    const val FAKE_CARDS = "fake_cards"

    const val LIKES_COUNT = "likes_count"
    const val DISLIKES_COUNT = "dislikes_count"

    /**
     * Read from preferences once when the object initialises. Every assignment writes through to
     * preferences, including the reset to 0 in logout.
     */
    var likesCount: Int = getIntPref(LIKES_COUNT, 0)
        set(value) {
            field = value
            putIntPref(LIKES_COUNT, value)
        }

    var dislikesCount: Int = getIntPref(DISLIKES_COUNT, 0)
        set(value) {
            field = value
            putIntPref(DISLIKES_COUNT, value)
        }

    val fakeCards: CopyOnWriteArrayList<CardData>
        /**
         * Synchronized so two first reads can't both deserialize. The JSON in preferences is
         * parsed once with a TypeToken, which keeps the generic list type; no stored string gives
         * an empty list. Callers get the live cached list, so their add or remove changes it in
         * memory only until saveFakeCardsToPrefs runs.
         */
        @Synchronized get() {
            if (_fakeCards == null) {
                val s = getStringPref(FAKE_CARDS)
                logd("Fake cards gson")
                _fakeCards = if (s != null) DataModule.jsonSerializer.fromJson(s, object : TypeToken<CopyOnWriteArrayList<CardData>>() {}.type) else CopyOnWriteArrayList()
            }

            return _fakeCards!!.also { logd("Fake cards count: ${it.size}") }
        }

    /**
     * Token and user are cleared before prefs. Notification profileUpdateNotify is posted 100 ms
     * later on the UI thread, and the server logout runs in the background without being awaited.
     */
    fun logout() {
        tokenStorage.clear()
        userStorage.clear()

        clearPref()
        _fakeCards = null
        _notification_mutual = null
        _notification_new_reaction = null
        _notification_new_message = null
        // These run after clearPref, so the setters write 0 back into the cleared preferences
        // instead of leaving the keys absent.
        likesCount = 0
        dislikesCount = 0

        postUI({ NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify) }, 100L)
        GlobalScope.launch {
            authHelper.logout()
        }

        // Runs right away on the calling thread, while the server logout launched above may still
        // be in progress.
        MessagesController.clearDatabase()
    }

    val isModerator: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isModerator() == true

    val isBroadcaster: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isBroadcaster() == true

    val isBlockStreams: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isBlockStreams() == true

    val isExaminator: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isExaminator() == true

    val isSupervisor: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isSupervisor() == true

    val isCurator: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isCurator() == true

    val isPaused: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isPaused == true

    val isPremiumActivated: Boolean
        get() = isAuthorized() && userStorage.valueOrNull?.isPremiumActivated() == true

    /**
     * Casting also needs Android 6.0 (API 23) or later and at least one visible, non-fake video
     * card.
     */
    val isCastingAvailable: Boolean
        get() = isAuthorized() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasVideo()

    /**
     * Returns the stored user's own list, so add and remove here change the stored user in memory.
     * With no user or a null card list it is an immutable empty list, so any caller that mutates
     * it needs a stored user with a card list first.
     */
    val userCards: MutableList<CardData>
        get() = userStorage.valueOrNull?.cards ?: Collections.emptyList()

    /**
     * Example: three video cards, one hidden and one fake, count as 1 with the defaults and as 3
     * when both flags are false.
     */
    fun getVideoCardsCount(excludeHidden: Boolean = true, excludeFake: Boolean = true): Int =
        userCards.count { card ->
            card.isVideo()
                && (!excludeHidden || !card.hide)
                && (!excludeFake || !card.isFakeCard())
        }

    val userOrNull: UserData?
        get() = userStorage.valueOrNull

    /**
     * distinctUntilChanged drops repeats, so a profile update that leaves the user authorized
     * emits nothing new.
     */
    fun authChanges(): Flow<Boolean> =
        authorizedUserChanges().map { it != null }
            .distinctUntilChanged()

    // Emits the stored user, or null while there is no user or only a temporary one
    fun authorizedUserChanges(): Flow<UserData?> =
        userStorage.changes().map { user -> user?.takeUnless { it.isTemporaryUser } }

    /**
     * When already authorized, the code links the phone to the current account and emits false,
     * and any failure is caught and also emits false. Otherwise it logs in and emits whether the
     * resulting user is still temporary, so true means sign-up is still needed.
     */
    fun loginOrConnectPhoneAndGetIsSignUpRequired(phoneCodeHash: String, code: String): Flow<Boolean> =
        if (isAuthorized())
            flow {
                blasterApi.phoneLink(PhoneVerifyRequest(phoneCodeHash, code))
                emit(false)
            }
                .flowOn(Dispatchers.IO)
                .catch { emit(false) }
        else
            authHelper.loginPhoneAndSaveToken(phoneCodeHash, code).map { it.isTemporaryUser }

    val user: UserData
        /**
         * Throws IllegalStateException when nothing is stored. It shares the object's monitor with
         * updateUser and the other synchronized methods.
         */
        @Synchronized get() = userStorage.valueOrNull ?: throw IllegalStateException("not have user")

    /**
     * Runs removeDuplicates before storing the new user, so fake cards are matched against the
     * card list stored before this call. It then preloads images for non-Instagram cards and posts
     * notification profileUpdateNotify with the user.
     */
    @Synchronized
    fun updateUser(user: UserData) {
        removeDuplicates()
        userStorage.valueOrNull = user
        // userCards now reads the new user's list, because the storage was written on the line
        // above.
        userCards.filter { !it.isInstagram() }.forEach { cardData ->
            MediaView.imageAddToMainCache(cardData.imageUri)
        }
        NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify, user)
    }

    /**
     * Example: four user cards and two fake cards give 4, or 6 with includeFake.
     */
    fun getCardsCount(includeFake: Boolean = false): Int = userCards.size + if (includeFake) fakeCards.size else 0

    fun hasVideo(): Boolean = getVideoCardsCount() > 0

    /**
     * True only for a visible video card that has at least one timeline entry. Fake cards are
     * skipped unless includeFake is set.
     */
    fun hasInterview(includeFake: Boolean = false): Boolean = userCards.any {
        (includeFake || !it.isFakeCard()) && !it.hide && it.isVideo() && !it.timelines.isNullOrEmpty()
    }

    fun hasSlideshow(includeFake: Boolean = false): Boolean = userCards.any {
        (includeFake || !it.isFakeCard()) && !it.hide && it.isVideo() && it.slideshowTemplateId != null
    }

    fun findInstagramCard() = userCards.find { it.isInstagram() }

    /**
     * Iterates a copy, so changes to the user's list during the loop don't affect it. Only
     * visible, non-fake video cards count. One such card with a null quality makes the whole
     * result null. Example: qualities 80 and 65 average 72.5, and toInt truncates that to 72. With
     * no eligible card the result is null.
     */
    fun getProfileQuality(): Int? {
        val values = ArrayList<Int>()

        for (card in CopyOnWriteArrayList(userCards)) {
            if (card.isFakeCard() || card.hide || !card.isVideo()) continue
            values.add(card.quality ?: return null)
        }

        return if (values.isNotEmpty()) values.average().toInt() else null
    }

    /**
     * The levels are checked from TOP down to LOWEST, and the first whose qualityRange holds the
     * value wins. A null quality, or one outside every range, gives null.
     */
    fun getProfileQualityLevel(): ProfileQuality? {
        val quality: Int? = getProfileQuality()

        val levels = listOf(
            ProfileQuality.TOP, ProfileQuality.GOOD,
            ProfileQuality.BASIC, ProfileQuality.LOW,
            ProfileQuality.LOWEST
        )

        return levels.firstOrNull { quality != null && quality in it.qualityRange }
    }

    /**
     * Needs at least one visible, non-fake video card. For a male user that alone is enough.
     * Otherwise the quality must exist and its level must not compare below GOOD.
     */
    fun canShowProfileQuality(): Boolean {
        if (getVideoCardsCount() > 0) {
            if (!user.isMale()) {
                val quality: Int? = getProfileQuality()

                if (quality == null || getProfileQualityLevel()!! < ProfileQuality.GOOD)
                    return false
            }

            return true
        }

        return false
    }

    /**
     * The user is read once, so updateUser receives the same object whose card list was changed.
     * User cards are searched first, then fake cards. A fake removal also drops its meta and
     * rewrites preferences. If no card has the id, nothing is stored or posted.
     */
    fun removeCard(cardId: Long) {
        val user = user
        var isRemoved = false

        for (card in userCards) {
            if (card.id == cardId) {
                isRemoved = userCards.remove(card)
                logd("Card $cardId has been removed from user cards")
                break
            }
        }

        if (!isRemoved) {
            for (card in fakeCards) {
                if (card.id == cardId) {
                    isRemoved = fakeCards.remove(card)
                    CreateCardController.removeFakeCardMeta(card.id)
                    logd("Card $cardId has been removed from fake cards")
                    saveFakeCardsToPrefs()
                    break
                }
            }
        }

        if (isRemoved) {
            updateUser(user)
        }
    }

    /**
     * The card is changed in place and updateProfileCard is posted before updateUser. A fake card
     * edit reaches preferences because updateUser calls removeDuplicates, which ends with
     * saveFakeCardsToPrefs whenever fake cards exist.
     */
    fun updateCard(cardId: Long, color: Int, newText: String, order: Int) {
        val user = user

        var isChanged = false
        for (card in userCards) {
            if (card.id == cardId) {
                card.color = color
                card.text = newText
                card.order = order
                NotificationCenter.postNotificationUI(NotificationCenter.updateProfileCard, card.id)
                isChanged = true
                break
            }
        }

        if (!isChanged) {
            for (card in fakeCards) {
                if (card.id == cardId) {
                    card.color = color
                    card.text = newText
                    card.order = order
                    NotificationCenter.postNotificationUI(NotificationCenter.updateProfileCard, card.id)
                    isChanged = true
                    break
                }
            }
        }

        if (isChanged) {
            updateUser(user)
        }
    }

    /**
     * Only real user cards are searched, so a fake card id leaves everything unchanged.
     */
    fun markCardAsHidden(cardId: Long, reasonId: Int) {
        val user = user

        for (card in userCards) {
            if (card.id == cardId) {
                card.hide = true
                card.reasonId = reasonId
                updateUser(user)
                NotificationCenter.postNotificationUI(NotificationCenter.updateProfileCard, card.id)
                break
            }
        }
    }

    fun isAuthorized(): Boolean {
        val user = userStorage.valueOrNull
        return user != null && !user.isTemporaryUser
    }

    fun loadUser(): Flow<UserData> = flow<UserData> { this.loadUser() }.flowOn(Dispatchers.IO)

    fun loadUserById(userId: Long): Flow<UserData> =
        flow { emit(blasterApi.getUserById(userId)) }.flowOn(Dispatchers.IO)

    /**
     * The value is stored before it is emitted, so observers of balanceChanges see it as well as
     * the collector.
     */
    fun loadBalance(): Flow<UserBalance> =
        flow {
            val userBalance = blasterApi.balance().balance
            balance = userBalance
            emit(userBalance)
        }.flowOn(Dispatchers.IO)

    fun loadUserInfo(): Flow<UserInfoResponse> =
        flow { emit(blasterApi.getUserInfo()) }.flowOn(Dispatchers.IO)

    /**
     * The local count goes up and the event is logged as soon as this is called, before the
     * returned flow is collected or the server answers.
     */
    fun subscribeUserById(userId: Long, sourceId: Long? = null): Flow<Unit> {
        if (isAuthorized()) {
            user.subscribedCount++
            updateUser(user)
        }

        logAppsFlyerEvent("follow")

        // follow_3 is logged at most once while the flag stays in preferences. Logout clears
        // preferences, so the event can fire again after a new login.
        if (!getBoolPref("follow_3_sent") && isAuthorized() && user.subscribedCount >= 3) {
            logAppsFlyerEvent("follow_3")
            putBoolPref("follow_3_sent", true)
        }

        return flow {
            blasterApi.subscribe(userId, sourceId)
            emit(Unit)
        }.flowOn(Dispatchers.IO)
    }

    fun unsubscribeUserById(userId: Long): Flow<Unit> {
        if (isAuthorized()) {
            // Clamped so the local count never goes below zero.
            user.subscribedCount = maxOf(0, user.subscribedCount - 1)
            updateUser(user)
        }

        return flow {
            blasterApi.unsubscribe(userId)
            emit(Unit)
        }.flowOn(Dispatchers.IO)
    }

    fun loadFollowers(userId: Long, offset: Int = 0): Flow<List<UserData>> =
        flow { emit(blasterApi.followers(userId, offset).users) }.flowOn(Dispatchers.IO)

    fun loadFollowing(userId: Long, offset: Int = 0): Flow<List<UserData>> =
        flow { emit(blasterApi.following(userId, offset).users) }.flowOn(Dispatchers.IO)

    fun loadUsersWithMutualSubscription(offset: Int, limit: Int): Flow<List<UserData>> =
        flow { emit(blasterApi.userWithMutualSubscription(offset, limit).users) }.flowOn(Dispatchers.IO)

    fun complain(
        userId: Long? = null,
        cardId: Long? = null,
        dialogId: Long? = null,
        streamId: Long? = null,
        reason: Int? = null

    ): Flow<Unit> = complainFlow(userId, cardId, dialogId, streamId, reason).flowOn(Dispatchers.IO)

    fun unblock(userId: Long, sourceId: Long? = null, type: Int): Flow<Unit> =
        flow {
            blasterApi.unblock(userId, sourceId, type)
            emit(Unit)
        }.flowOn(Dispatchers.IO)

    /**
     * The language argument is "ru" when isRuzke() returns true, otherwise "en". The same rule
     * applies to the two documents below.
     */
    fun privacyPolicy(): Flow<TermsResponse> = flow { emit(blasterApi.privacyPolicy(if (isRuzke()) "ru" else "en")) }.flowOn(Dispatchers.IO)

    fun communityGuidelines(): Flow<TermsResponse> = flow { emit(blasterApi.communityGuidelines(if (isRuzke()) "ru" else "en")) }.flowOn(Dispatchers.IO)

    fun termsOfUse(): Flow<TermsResponse> = flow { emit(blasterApi.termsOfUse(if (isRuzke()) "ru" else "en")) }.flowOn(Dispatchers.IO)

    fun editProfile(request: EditProfileRequestData): Flow<UserData> =
        flow {
            // The user returned by the server replaces the local one through updateUser before it
            // is emitted.
            val editedUser = blasterApi.editProfile(request)
            updateUser(editedUser)
            emit(editedUser)
        }.flowOn(Dispatchers.IO)

    /**
     * Collects in GlobalScope and discards the result, so the caller gets no completion or error
     * signal.
     */
    fun editProfileGlobal(request: EditProfileRequestData) {
        GlobalScope.launch {
            editProfile(request).collect()
        }
    }

    /**
     * The in-memory list is cleared only if it was already loaded. The preference is removed
     * either way, so a later load starts empty.
     */
    fun clearFakeCards() {
        if (_fakeCards?.isNotEmpty() == true) _fakeCards!!.clear()
        removePref(FAKE_CARDS)
        logd("Fake cards were cleared")
        CreateCardController.clearFakeCardsMeta()
    }

    /**
     * A fake card matches when its id, as a decimal string, equals a user card's uploadHash. For
     * example, fake id 42 is dropped when a user card has uploadHash "42". Removing inside the
     * loop works because CopyOnWriteArrayList iterators walk a snapshot. The save afterwards
     * removes the preference when no fake cards remain.
     */
    fun removeDuplicates() {
        if (fakeCards.isEmpty()) return

        for (fake in fakeCards) {
            for (user in userCards) {
                if (fake.id.toString() == user.uploadHash) {
                    fakeCards.remove(fake)
                    break
                }
            }
        }

        saveFakeCardsToPrefs()
    }

    /**
     * Unlike removeDuplicates, this compares each fake card's own uploadHash with the given id.
     */
    fun isFakeCardAlreadyUploaded(cardId: Long): Boolean {
        for (fakeCard in fakeCards) {
            if (fakeCard.uploadHash == cardId.toString()) {
                return true
            }
        }

        return false
    }

    /**
     * User cards take precedence over fake cards that have the same id.
     */
    fun getCardById(cardId: Long): CardData? {
        for (card in userCards) {
            if (cardId == card.id) return card
        }

        return getFakeCardById(cardId)
    }

    fun getFakeCardById(cardId: Long): CardData? = fakeCards.find { it.id == cardId }

    fun addCard(card: CardData): Boolean {
        if (!card.isFakeCard()) {
            for (userCard in userCards) {
                if (card.id == userCard.id) {
                    loge("Can't add card ${card.id} to user cards. Reason: Card is already in list")
                    return false
                }
            }

            // A stored user without a card list gets an empty one to add to.
            if (user.cards == null) userStorage.valueOrNull = user.copy(cards = arrayListOf())
            // Video cards go to the front of the list, and all other cards go to the end.
            if (card.isVideo()) userCards.add(0, card) else userCards.add(card)
            updateUser(user)
            logd("Fake card has been added to fake cards. Fake cards size: ${fakeCards.size}")
        } else {
            for (fakeCard in fakeCards) {
                if (card.id == fakeCard.id) {
                    loge("Can't add card ${card.id} to fake cards. Reason: Card is already in list")
                    return false
                }
            }

            // Fake cards are persisted and announced with notification fakeCardCreated, without
            // going through updateUser.
            fakeCards.add(card)
            saveFakeCardsToPrefs()
            NotificationCenter.postNotificationUI(NotificationCenter.fakeCardCreated, card)
            logd("Fake card has been added to fake cards. Fake cards size: ${fakeCards.size}")
        }

        return true
    }

    /**
     * findIndexByCardId returns -1 when the id is absent. In that case nothing is stored and the
     * method returns false.
     */
    fun replaceCard(card: CardData): Boolean {
        val user = user
        val cardIndex = user.findIndexByCardId(card.id)

        if (cardIndex != -1) {
            user.cards?.set(cardIndex, card)
            updateUser(user)

            return true
        }

        return false
    }

    fun addLinkedAccount(linkedAccount: LinkedAccount) {
        // Requires a non-null linkedAccounts list. Once it holds an entry, isTemporaryUser becomes
        // false for this user.
        user.linkedAccounts!!.add(linkedAccount)
        updateUser(user)
    }

    /**
     * A negative restLikes makes the whole call return early, so the cooldown is left unchanged
     * too. Being synchronized with updateUser keeps this read, change and store from interleaving
     * with other synchronized callers.
     */
    @Synchronized
    fun updateRestLikesAndCooldown(restLikes: Int, likesLimitCooldown: Int?) {
        if (restLikes < 0) return

        user.restLikes = restLikes
        user.likesLimitCooldown = likesLimitCooldown
        updateUser(user)
    }

    @Synchronized
    fun updateRestLikes(restLikes: Int) {
        user.restLikes = restLikes
        updateUser(user)
    }

    /**
     * When nothing is stored the value defaults to true, and it is cached after the first read.
     * The two switches below follow the same pattern.
     */
    var mutualNotification: Boolean
        get() {
            if (_notification_mutual == null)
                _notification_mutual = getBoolPref(NOTIFICATION_MUTUAL, true)

            return _notification_mutual!!
        }
        set(value) {
            _notification_mutual = value
            putBoolPref(NOTIFICATION_MUTUAL, value)
        }

    var newReactionsNotifications: Boolean
        get() {
            if (_notification_new_reaction == null)
                _notification_new_reaction = getBoolPref(NOTIFICATION_NEW_REACTION, true)

            return _notification_new_reaction!!
        }
        set(value) {
            _notification_new_reaction = value
            putBoolPref(NOTIFICATION_NEW_REACTION, value)
        }

    var newMessageNotifications: Boolean
        get() {
            if (_notification_new_message == null)
                _notification_new_message = getBoolPref(NOTIFICATION_NEW_MESSAGE, true)

            return _notification_new_message!!
        }
        set(value) {
            _notification_new_message = value
            putBoolPref(NOTIFICATION_NEW_MESSAGE, value)
        }

    /**
     * A null cache means nothing was loaded, so there is nothing to write. An empty list removes
     * the key instead of storing an empty array, and a later load then yields an empty list.
     */
    fun saveFakeCardsToPrefs() {
        if (_fakeCards != null) {
            logd("Fake cards has been saved")
            if (_fakeCards!!.isNotEmpty()) {
                putStringPref(FAKE_CARDS, _fakeCards.toJson())
            } else {
                removePref(FAKE_CARDS)
            }
        } else {
            logd("Don't need to save fake cards. Reason: Fake cards is empty")
        }
    }

    /**
     * A teaser that has a city wins. Next comes the city of the last parsed location, which is
     * skipped when useValidOnly is set and the location is invalid. Empty strings count as
     * missing. Throws if no user is stored.
     */
    fun getUserLocation(useValidOnly: Boolean = false): String? {
        val cityBio: String? = user.teasersOrEmpty.find { it.hasCity() }?.text

        if (cityBio.orEmpty().isNotEmpty())
            return cityBio

        val cityApi: String? = LocationUtil.getLastParsedLocation()
            ?.takeUnless { useValidOnly && !it.isValid }
            ?.city

        if (cityApi.orEmpty().isNotEmpty())
            return cityApi

        return null
    }

    fun reloadProfileAsync() {
        GlobalScope.launch { loadUser().collect() }
    }
}

/** A temporary (guest) user, made by user/track, has no linked account; a missing user counts as one too. */
val UserData?.isTemporaryUser: Boolean
    get() = this == null || linkedAccounts.isNullOrEmpty()
