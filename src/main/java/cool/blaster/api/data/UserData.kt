/*
 * Models a user profile that Gson fills from JSON and Android passes between components as a
 * Parcelable. It also derives display values: a name fallback, a clamped age, distance text,
 * premium state, and a prev/current/next card window around targetCardId. getParsedTeasers hands
 * teaser texts out across the cards, cached in parsedTeasers, and increments showedCount on the
 * shared Teaser objects. getTeasersForCard joins the teasers for one card. writeToParcel and
 * Creator.createFromParcel must read and write the same fields in the same order with the same
 * presence flags.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.util.LongSparseArray

import com.google.gson.annotations.SerializedName

import cool.blaster.R
import cool.blaster.api.data.Amount.Coin
import cool.blaster.api.data.Amount.Star
import cool.blaster.api.data.Gender.MALE
import cool.blaster.api.data.stream.OnlineStream
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.Application
import cool.blaster.app.StreamsManager
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.util.getString
import cool.blaster.util.ts

import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import org.threeten.bp.LocalDate

/**
 * messaging and canChatInStreams default to isFollowingYou && isFollowedByYou, computed from the
 * arguments of the same constructor call. They follow mutual following only when the caller does
 * not pass them.
 */
data class UserData(
    val id: Long = 0,
    @SerializedName(value = "name") private val _name: String? = null,
    val gender: Gender? = MALE,
    val age: Int = 0,
    val cards: ArrayList<CardData>? = arrayListOf(),
    val distance: Double? = null,
    @SerializedName(value = "birth_date") val birthDate: LocalDate = LocalDate.now(),
    @SerializedName(value = "linked_accounts") val linkedAccounts: ArrayList<LinkedAccount>? = null,
    @SerializedName(value = "unseen_cards") var unseenCards: Boolean = false,
    @SerializedName(value = "target_card_id") var targetCardId: Long = 0,
    val emotions: ReactionsData? = null,
    val preview: String? = null,
    @SerializedName(value = "premium_available_until") var premiumAvailableUntil: Long? = null,
    @SerializedName(value = "potential_premium_time") val potentialPremiumTime: Int? = null,
    @SerializedName(value = "rest_likes") var restLikes: Int = 0,
    @SerializedName(value = "likes_limit_cooldown") var likesLimitCooldown: Int? = null,
    @SerializedName(value = "likes_limit_period") val likesLimitPeriod: Int = 0,
    val verified: Boolean = false,
    @SerializedName(value = "is_paused") val isPaused: Boolean = false,
    @SerializedName(value = "search_distance") private val _searchDistance: SearchDistance? = null,
    @SerializedName(value = "last_online") val lastOnline: Long = 0,
    val role: String? = null,
    @SerializedName(value = "total_likes_sent") val totalLikesSent: Int = 0,
    val ctr: Int = 0,
    @SerializedName(value = "total_likes_received") val totalLikesReceived: Int = 0,
    val teasers: ArrayList<Teaser>? = arrayListOf(),
    val meta: InterviewItemMeta? = null,
    val title: String? = null,
    val subtitle: String? = null,
    @SerializedName(value = "icon_url") val iconUrl: String? = null,
    @SerializedName(value = "balances") val balance: UserBalance = UserBalance(
        coin = Coin(0),
        star = Star(0)
    ),
    @SerializedName(value = "avatar") val avatarUrl: String? = null,
    @SerializedName(value = "avatar_video") val avatarAnimatedUrl: String? = null,
    @SerializedName(value = "spend_stat") val spendStatistics: SpendStatisticsData? = SpendStatisticsData(),
    @SerializedName(value = "subscribers_amount") var subscribersCount: Int = 0,
    @SerializedName(value = "subscribes_amount") var subscribedCount: Int = 0,
    @SerializedName(value = "is_following_you") var isFollowingYou: Boolean = false,
    @SerializedName(value = "is_followed_by_you") var isFollowedByYou: Boolean = false,
    @SerializedName(value = "withdraw_rules") val withdrawRules: WithdrawRules? = null,
    @SerializedName(value = "has_cards") val hasCards: Boolean = false,
    @SerializedName(value = "image") val image: String? = null,
    @SerializedName(value = "messaging") var messaging: Boolean = isFollowingYou && isFollowedByYou,

    @SerializedName(value = "need_to_be_top_1") val needToBeTop1: Int = 0,
    @SerializedName(value = "need_to_next_place") val needToNextPlace: Int = 0,
    @SerializedName(value = "position") val position: Int = 0,
    @SerializedName(value = "stars") val stars: Int = 0,
    @SerializedName(value = "to_be_in_rating") val toBeInRating: Int = 0,

    @SerializedName(value = "blocked") var blocked: Boolean = false,
    @SerializedName(value = "can_chat_in_streams") var canChatInStreams: Boolean = isFollowingYou && isFollowedByYou,
    @SerializedName(value = "kicked_out") var kickedOut: Boolean = false,
    @SerializedName(value = "is_subscribed") val isSubscribed: Boolean = false,
    @SerializedName(value = "gifted") val gifted: Int? = 0,
    @SerializedName(value = "online_stream") val onlineStream: OnlineStream? = null
) : Data() {
    // Declared in the class body, so equals, hashCode and copy ignore it, and a copy starts with
    // no cache. It is not parceled, so an instance rebuilt from a Parcel computes the teaser
    // layout again.
    private var parsedTeasers: LongSparseArray<ArrayList<Teaser>>? = null
    // Falls back to "" for a missing name. writeToParcel writes the raw _name, so a null survives
    // a round trip.
    val name
        get() = _name ?: ""

    val searchDistance get() = _searchDistance ?: SearchDistance()
    // Inside run, this?.gifted is the SpendStatisticsData member, not this class's Int? gifted. A
    // null spendStatistics or null members give Coin(0) and Star(0).
    val statistics get() = spendStatistics.run {
        ProfileStatistics(this?.gifted ?: Coin(0), this?.received ?: Star(0), subscribersCount, subscribedCount)
    }
    val teasersOrEmpty get() = teasers ?: emptyList()

    // If targetCardId matches no card, targetIndex is -1 and getCards falls back to index 0.
    val currentCard get() = getCards(targetIndex)?.currentCard

    // Either a stream object came with the profile, or the shared stream feed holds an ONLINE
    // stream for this id. The feed is scanned on every read.
    val isStreamOnline get() = onlineStream != null || StreamsManager.streamFeed.streams.find { it.user.id == id && it.status == StreamData.Status.ONLINE } != null
    val targetIndex get() = findIndexByCardId(targetCardId)

    // Clamps age to 0..100: the -1 set by buildFakeFromCards becomes 0, and 130 becomes 100.
    val fixAge get() = min(100, max(age, 0))

    // Null when distance is null. Up to 1 uses a string with no number; above 1 the value is
    // rounded, so 2.5 shows 3 and 2.4 shows 2. Application.context must be set, or the !! throws.
    val formattedDistance get() = distance?.let { d ->
        when {
            d <= 1 -> getString(R.string.profile_away_km1)
            else -> Application.context!!.getString(R.string.profile_away_km, Math.round(d).toInt())
        }
    }

    // Whole days, truncated: 129600 seconds (1.5 days) gives 1. A null or non-positive time gives
    // 0.
    val premiumDurationDay get() = potentialPremiumTime?.takeIf { it > 0 }?.run { TimeUnit.SECONDS.toDays(toLong()) } ?: 0L

    data class ProfileStatistics(
        val gifted: Amount,
        val received: Amount,
        val subscribersCount: Int,
        val subscribedCount: Int
    )

    // Null when cards is null or no card reports isInstagram.
    fun findInstagramCard() = cards?.find { it.isInstagram() }

    // Gives each card id a list of teasers. Every card gets one least-shown teaser, starting at
    // the target card and wrapping around. Then one card gets all never-shown teasers as extras.
    fun getParsedTeasers(): LongSparseArray<ArrayList<Teaser>>? {
        // With no teasers there is nothing to map, and getTeasersForCard then returns null.
        if (!hasTeasers())
            return null

        // With no cards, all teasers go under key -1. This map is built on every call and never
        // cached, and it holds the teasers list itself.
        if (cards.isNullOrEmpty()) {
            val array = LongSparseArray<ArrayList<Teaser>>(1)
            array.put(-1, teasers)
            return array
        } else if (parsedTeasers != null)
            return parsedTeasers

        parsedTeasers = LongSparseArray(cards!!.size)
        // Begins at the target card so it has first pick of the least-shown teasers. With 4 cards
        // and target index 2, the order is 2, 3, then 0, 1.
        var startIndex = targetIndex
        if (startIndex < 0)
            startIndex = 0

        setTeasersForCards(startIndex, cards!!.lastIndex)
        if (startIndex > 0)
            setTeasersForCards(0, startIndex - 1)

        // Tries cards from startIndex onward and stops at the first card that has no description
        // teaser and that received at least one never-shown teaser.
        var extraTeasersSet = false
        if (startIndex <= cards!!.lastIndex) {
            for (i in startIndex..cards!!.lastIndex) {
                extraTeasersSet = setExtraTeasersForCard(i)
                if (extraTeasersSet)
                    break
            }
        }
        // Runs only if nothing was added and the start is past 0. It scans from 0 up to and
        // including startIndex.
        if (!extraTeasersSet && startIndex > 0 && startIndex >= 0) {
            for (i in 0..startIndex) {
                if (setExtraTeasersForCard(i))
                    break
            }
        }

        return parsedTeasers
    }

    // Appends one teaser to each card in start..end inclusive. get with a default gives a fresh
    // list for a new id, and put stores it. Cards sharing an id share one list.
    private fun setTeasersForCards(start: Int, end: Int) {
        for (i in start..end) {
            val a = parsedTeasers!!.get(cards!![i].id, arrayListOf())
            a.add(getCorrectTeaser(i))
            parsedTeasers!!.put(cards!![i].id, a)
        }
    }

    // Returns the teaser with the lowest showedCount and increments its count. Ties go to the
    // earliest index because of the strict <. Description teasers are skipped on photo cards, or
    // once shown exactly once. Example: counts [desc 0, 0, 1] on a photo card gives index 1. If
    // every teaser is skipped, minIndex stays 0 and teaser 0 is returned.
    private fun getCorrectTeaser(i: Int): Teaser {
        var minIndex = 0
        var minShowed = Int.MAX_VALUE
        val tList = teasersOrEmpty
        for (j in tList.indices) {
            if (!tList[j].hasText()) {
                // A teaser with no text is marked Int.MAX_VALUE so it never wins here and fails
                // the showedCount == 0 test in setExtraTeasersForCard.
                tList[j].showedCount = Int.MAX_VALUE
                continue
            }
            if (tList[j].isDescription() && (cards!![i].isPhoto() || tList[j].showedCount == 1)) {
                continue
            }
            if (tList[j].showedCount < minShowed) {
                minShowed = tList[j].showedCount
                minIndex = j
            }
        }
        tList[minIndex].showedCount++
        return tList[minIndex]
    }

    // Returns false if the card already holds a description teaser. Otherwise it appends every
    // never-shown teaser that passes the same description filter, sets each one's count to 1, and
    // returns true if any was added.
    private fun setExtraTeasersForCard(i: Int): Boolean {
        var noDescriptionFound = false
        val a = parsedTeasers!!.get(cards!![i].id, arrayListOf())
        for (j in a.indices) {
            if (a[j].isDescription()) {
                noDescriptionFound = true
                break
            }
        }
        if (noDescriptionFound)
            return false

        // The flag is reused here to mean that at least one teaser was appended.
        noDescriptionFound = false
        val tList = teasersOrEmpty
        for (j in tList.indices) {
            // This is the same filter as in getCorrectTeaser, so a description teaser never lands
            // on a photo card.
            if (tList[j].isDescription() && (cards!![i].isPhoto() || tList[j].showedCount == 1)) {
                continue
            }
            if (tList[j].showedCount == 0) {
                tList[j].showedCount++
                a.add(tList[j])
                noDescriptionFound = true
            }
        }
        // The put is needed because a card with no entry got a fresh default list from get.
        parsedTeasers!!.put(cards!![i].id, a)
        return noDescriptionFound
    }

    // pk is a card id, or -1 when the profile has no cards. Returns null when there are no
    // teasers, no entry, or an empty list. A single teaser is returned as is. Several are joined
    // with newlines in a SpannableStringBuilder, which keeps any spans from getText.
    fun getTeasersForCard(pk: Long): CharSequence? {
        var arr: ArrayList<Teaser>?
        getParsedTeasers()?.let {
            arr = it.get(pk)
            arr?.let { array ->
                if (array.isEmpty())
                    return null

                if (array.size == 1)
                    return array[0].getText(this)

                val s = SpannableStringBuilder()
                for (i in array.indices) {
                    if (i == array.lastIndex)
                        s.append(array[i].getText(this))
                    else
                        s.append(array[i].getText(this)).append('\n')
                }
                return s.subSequence(0, s.length)
            }
        }
        return null
    }

    // The role checks are exact string matches. A null role makes every one of them false.
    fun isModerator() = role == "moderator"


    fun isBlockStreams() = role == "block_streams"


    fun isExaminator() = role == "examinator"

    fun isSupervisor() = role == "supervisor"

    fun isBroadcaster() = role == "broadcaster"

    fun isCurator() = role == "curator"

    // True when meta is present and carries an action.
    fun isChallenge() = meta?.action != null

    fun hasTeasers() = !teasers.isNullOrEmpty()

    // Both card counts are 0 when cards is null.
    val videoCardsCount get() = cards?.count { it.isVideo() } ?: 0

    val photoBioCardsCount get() = cards?.count { it.isPhoto() } ?: 0

    // && binds tighter than ||: true when premium is active now, or when a positive potential time
    // is offered.
    fun isCanPremiumActive() = isPremiumActivated() || potentialPremiumTime != null && potentialPremiumTime > 0

    // Compares premiumAvailableUntil against ts() divided by 1000. A null value means not
    // activated.
    fun isPremiumActivated(): Boolean {
        return premiumAvailableUntil != null && ((ts() / 1000) < premiumAvailableUntil!!)
    }

    // -1 when cards is null or no card has that id.
    fun findIndexByCardId(cardId: Long) = cards?.indexOfFirst { it.id == cardId } ?: -1


    // @JvmOverloads gives Java callers a no-argument form. The default maxNameSize is the full
    // length, so nothing is cut. Age 0 returns the bare name. "Alexandra" at age 25 with max 4
    // gives "Alex, 25".
    @JvmOverloads
    fun getFullNameFormated(maxNameSize: Int = name.length): String {
        if (age == 0)
            return name
        else if (name.length > maxNameSize)
            return String.format("%s, %d", name.substring(0, maxNameSize), age)
        else
            return String.format("%s, %d", name, age)
    }

    fun findLinkedAccountByType(type: SocialNetworkType) = linkedAccounts?.find { it.type == type }

    // Builds a prev/current/next window. With 3 cards, index 2 gives (cards[1], cards[2], null),
    // and index 5 falls back to 0, giving (null, cards[0], cards[1]). Null when there are no
    // cards.
    fun getCards(index: Int): CardItemView.Cards? {
        if (cards.isNullOrEmpty()) {
            return null
        }

        var _index = index
        if (_index < 0 || _index >= cards!!.size) {
            _index = 0
        }

        val prevIndex = _index - 1
        val nextIndex = _index + 1

        return CardItemView.Cards(
            if (prevIndex < 0) null else cards!![prevIndex],
            cards!![_index],
            if (nextIndex < cards!!.size) cards!![nextIndex] else null)
    }

    // For a non-empty list, true if any card is not seen. The return inside the inline forEach
    // leaves the whole function. A null or empty list falls back to the server flag unseenCards.
    fun hasUnseenCards(): Boolean {
        return cards?.takeIf { it.isNotEmpty() }?.run {
            forEach {
                if (!it.isSeen)
                    return true
            }
            return false
        } ?: unseenCards
    }

    // A null gender counts as not male.
    fun isMale() = gender == MALE

    override fun describeContents() = 0

    // Parcel stores no field names, so this order must match Creator.createFromParcel exactly.
    // Each nullable value is preceded by a 1/0 presence int, and booleans are written as ints.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(_name)
        // Writes a presence flag, then a string that Creator passes to Gender.valueOf.
        gender.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeString(name)
                }
            }
        }
        parcel.writeInt(age)
        // Writes the flag, the count, and each card's own fields; Creator reads the same count
        // through CardData.CREATOR.
        cards.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(size)
                    forEach {
                        it.writeToParcel(parcel, 0)
                    }
                }
            }
        }
        distance.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeDouble(this)
                }
            }
        }
        // LocalDate travels as a Serializable and is cast back on read.
        parcel.writeSerializable(birthDate)
        linkedAccounts.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(size)
                    for (account in this)
                        account.writeToParcel(parcel, 0)
                }
            }
        }
        parcel.writeInt(if (unseenCards) 1 else 0)
        parcel.writeLong(targetCardId)
        emotions.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    this.writeToParcel(parcel, 0)
                }
            }
        }
        parcel.writeString(preview)
        premiumAvailableUntil.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeLong(this)
                }
            }
        }
        potentialPremiumTime.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(this)
                }
            }
        }
        parcel.writeInt(restLikes)
        likesLimitCooldown.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(this)
                }
            }
        }
        parcel.writeInt(likesLimitPeriod)

        parcel.writeInt(if (verified) 1 else 0)
        parcel.writeInt(if (isPaused) 1 else 0)
        _searchDistance.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    this.writeToParcel(parcel, 0)
                }
            }
        }
        parcel.writeLong(lastOnline)
        parcel.writeString(role)
        parcel.writeInt(totalLikesSent)
        parcel.writeInt(ctr)
        parcel.writeInt(totalLikesReceived)
        teasers.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(size)
                    for (teaser in this)
                        // writeParcelable also records the class name, so Creator reads each
                        // teaser with readParcelable and Teaser's class loader.
                        parcel.writeParcelable(teaser, 0)
                }
            }
        }
        meta.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    this.writeToParcel(parcel, 0)
                }
            }
        }
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(iconUrl)
        // balance is never null, so it has no presence flag.
        balance.writeToParcel(parcel, 0)
        parcel.writeString(avatarUrl)
        parcel.writeString(avatarAnimatedUrl)
        spendStatistics.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    this.writeToParcel(parcel, 0)
                }
            }
        }
        parcel.writeInt(subscribersCount)
        parcel.writeInt(subscribedCount)
        parcel.writeInt(if (isFollowingYou) 1 else 0)
        parcel.writeInt(if (isFollowedByYou) 1 else 0)
        withdrawRules.run {
            when (this) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    this.writeToParcel(parcel, 0)
                }
            }
        }
        parcel.writeInt(if (hasCards) 1 else 0)
        parcel.writeString(image)
        parcel.writeInt(if (messaging) 1 else 0)
        parcel.writeInt(needToBeTop1)
        parcel.writeInt(needToNextPlace)
        parcel.writeInt(position)
        parcel.writeInt(stars)
        parcel.writeInt(toBeInRating)
        parcel.writeInt(if (blocked) 1 else 0)
        parcel.writeInt(if (canChatInStreams) 1 else 0)
        parcel.writeInt(if (kickedOut) 1 else 0)
        parcel.writeInt(if (isSubscribed) 1 else 0)
        // writeInt returns Unit, which is non-null, so the ?: branch runs only when gifted is
        // null. The same holds for onlineStream below.
        gifted?.run {
            parcel.writeInt(1)
            parcel.writeInt(this)
        } ?: run {
            parcel.writeInt(0)
        }
        onlineStream?.run {
            parcel.writeInt(1)
            this.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserData> = Creator()

        /**
         * Converts each idea card in order and wraps the result in a placeholder user.
         */
        fun buildFakeFromIdeaCards(ideaCards: ArrayList<InterviewIdeaCard>): UserData {
            val list = arrayListOf<CardData>()
            for (ideaCard in ideaCards)
                list.add(ideaCard.toCardData())
            return buildFakeFromCards(list)
        }

        /**
         * The placeholder user has id 0, an empty name and avatar, and age -1, which fixAge shows
         * as 0.
         */
        fun buildFakeFromCards(cards: ArrayList<CardData>): UserData {
            return UserData(
                gender = MALE,
                age = -1,
                cards = cards,
                distance = 0.0,
                birthDate = LocalDate.now(),
                avatarUrl = ""
            )
        }
    }

    // Reads every value in the order writeToParcel wrote it. Any field added or moved must change
    // both sides.
    class Creator : Parcelable.Creator<UserData> {
        override fun createFromParcel(parcel: Parcel) = UserData(
            id = parcel.readLong(),
            _name = parcel.readString(),
            gender = if (parcel.readInt() != 0)
                Gender.valueOf(parcel.readString()!!)
            else null,
            age = parcel.readInt(),
            cards = if (parcel.readInt() != 0) arrayListOf<CardData>().apply {
                // Reads the count first, then that many cards.
                repeat(parcel.readInt()) {
                    this.add(CardData.CREATOR.createFromParcel(parcel))
                }
            } else null,
            distance = if (parcel.readInt() != 0) parcel.readDouble() else null,
            birthDate = parcel.readSerializable() as LocalDate,
            linkedAccounts = if (parcel.readInt() != 0) arrayListOf<LinkedAccount>().apply {
                // Counts down the stored size, which is the same as repeat.
                var size = parcel.readInt()
                while (size > 0) {
                    this.add(LinkedAccount.CREATOR.createFromParcel(parcel))
                    --size
                }
            } else null,
            unseenCards = parcel.readInt() != 0,
            targetCardId = parcel.readLong(),
            emotions = if (parcel.readInt() != 0) {
                ReactionsData.CREATOR.createFromParcel(parcel)
            } else null,
            preview = parcel.readString(),
            premiumAvailableUntil = if (parcel.readInt() != 0) parcel.readLong() else null,
            potentialPremiumTime = if (parcel.readInt() != 0) parcel.readInt() else null,
            restLikes = parcel.readInt(),
            likesLimitCooldown = if (parcel.readInt() != 0) parcel.readInt() else null,
            likesLimitPeriod = parcel.readInt(),
            verified = parcel.readInt() != 0,
            isPaused = parcel.readInt() != 0,
            _searchDistance = if (parcel.readInt() != 0) {
                SearchDistance.CREATOR.createFromParcel(parcel)
            } else null,
            lastOnline = parcel.readLong(),
            role = parcel.readString(),
            totalLikesSent = parcel.readInt(),
            ctr = parcel.readInt(),
            totalLikesReceived = parcel.readInt(),
            teasers = if (parcel.readInt() != 0) arrayListOf<Teaser>().apply {
                repeat(parcel.readInt()) {
                    // The !! throws if a null teaser comes back from the parcel.
                    this.add(parcel.readParcelable<Teaser>(Teaser::class.java.classLoader)!!)
                }
            } else null,
            meta = if (parcel.readInt() != 0) {
                InterviewItemMeta.CREATOR.createFromParcel(parcel)
            } else null,
            title = parcel.readString(),
            subtitle = parcel.readString(),
            iconUrl = parcel.readString(),
            balance = UserBalance.CREATOR.createFromParcel(parcel),
            avatarUrl = parcel.readString(),
            avatarAnimatedUrl = parcel.readString(),
            spendStatistics = if (parcel.readInt() != 0) SpendStatisticsData.CREATOR.createFromParcel(parcel) else null,
            subscribersCount = parcel.readInt(),
            subscribedCount = parcel.readInt(),
            isFollowingYou = parcel.readInt() != 0,
            isFollowedByYou = parcel.readInt() != 0,
            withdrawRules = if (parcel.readInt() != 0) WithdrawRules.CREATOR.createFromParcel(parcel) else null,
            hasCards = parcel.readInt() != 0,
            image = parcel.readString(),
            messaging = parcel.readInt() != 0,
            needToBeTop1 = parcel.readInt(),
            needToNextPlace = parcel.readInt(),
            position = parcel.readInt(),
            stars = parcel.readInt(),
            toBeInRating = parcel.readInt(),
            blocked = parcel.readInt() != 0,
            canChatInStreams = parcel.readInt() != 0,
            kickedOut = parcel.readInt() != 0,
            isSubscribed = parcel.readInt() != 0,
            gifted = if (parcel.readInt() != 0) parcel.readInt() else null,
            onlineStream = if (parcel.readInt() != 0) OnlineStream.CREATOR.createFromParcel(parcel) else null
        )

        /**
         * Android uses this to size arrays of the parcelable type; every slot starts as null.
         */
        override fun newArray(size: Int) = arrayOfNulls<UserData?>(size)
    }
}
