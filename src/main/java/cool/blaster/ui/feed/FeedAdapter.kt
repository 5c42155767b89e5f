/*
 * Drives a RecyclerView feed of user cards, challenge cards, native ads and up to two trailing
 * footer rows. Rows live in items as FeedListItem wrappers, and each wrapper's view type is a
 * layout resource id that onCreateViewHolder inflates directly. Pages arrive through setItems,
 * which replaces everything, or addItems, which appends and may splice in one native ad.
 * insertNativeAd places an ad at a chosen row when no other ad is within five rows. Scroll state
 * is pushed in by scrollStateChanged and read lazily by bound cards, and detaching a feed card can
 * send a skip request and count a dislike.
 */
package cool.blaster.ui.feed

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.NativeAdLayout

import cool.blaster.R
import cool.blaster.ads.AdController
import cool.blaster.ads.NativeAdHolder
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.cards.CardFeedView
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.util.CardEventProvider
import cool.blaster.util.activity
import cool.blaster.util.inflate
import cool.blaster.util.loge
import cool.blaster.util.logd
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FeedAdapter(
    private val settingsClick: (() -> Unit)? = null,
    var withDislikes: Boolean = true,
    val withIntro: Boolean = true,
    val isFeedReactions: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared ad source: its current feed native ad decides whether addItems inserts an ad row and
     * supplies the ad bound into ad rows.
     */
    private val adController = AdController
    /**
     * Holds only real rows; footer rows reported by getItemCount are not stored here, so positions
     * at or past items.size are footers.
     */
    val items: ArrayList<FeedListItem> = arrayListOf()
    private var currentScrollState = 0
    /**
     * Cards get this lambda instead of the value, so each read returns the latest state stored by
     * scrollStateChanged without rebinding the card.
     */
    private val currentScrollStateProvider: () -> Int = { currentScrollState }
    /**
     * Used only on detach, to skip the dislike while the filters bottom sheet is showing.
     */
    var feedFragment: FeedFragment? = null

    fun setItems(users: ArrayList<UserData>) {
        // Copies the list into a CopyOnWriteArrayList and delegates, so both overloads build rows
        // the same way.
        setItems(CopyOnWriteArrayList(users))
    }

    fun setItems(users: CopyOnWriteArrayList<UserData>) {
        // Replaces every row, including any ad rows, and adds no ad; ads only enter through
        // addItems or insertNativeAd.
        this.items.clear()

        for (i in users.indices) {
            if (users[i].isChallenge()) {
                this.items.add(FeedListItem.Challenge(users[i]))
            } else {
                this.items.add(FeedListItem.User(users[i]))
            }
        }

        // A full refresh, because positions before and after the replacement do not correspond.
        notifyDataSetChanged()
    }

    fun addItems(users: ArrayList<UserData>) {
        if (users.isEmpty()) {
            return
        }
        // On the first page this delegates to setItems, so the first page never gets an ad from
        // this method.
        if (items.isEmpty()) {
            setItems(users)
            return
        }

        // oldSize is the position of the first appended row and the start of the inserted range
        // reported below.
        val oldSize = items.size
        for (j in users.indices) {
            if (users[j].isChallenge()) {
                items.add(FeedListItem.Challenge(users[j]))
            } else {
                items.add(FeedListItem.User(users[j]))
            }
        }

        if (adController.getFeedNativeAd() != null) {
            // Any ad lands after oldSize, so it falls inside the range notified next.
            insertNativeAdToNearestPosition(oldSize)
        }

        // The count uses the size after the ad insert, so an added ad row is included in the
        // notified range.
        notifyItemRangeInserted(oldSize, items.size - oldSize)
    }

    /**
     * Keeps ads about ten rows apart. It scans back from startPosition up to ten rows for the
     * nearest ad and places the new ad ten rows after it; with no ad found, or when that spot
     * would not be past startPosition, it inserts right after startPosition. Example with 30 rows
     * and startPosition 20: an ad at 15 gives index 25, an ad at 10 gives 20, which breaks out and
     * inserts at 21. It only changes items and sends no notification.
     */
    private fun insertNativeAdToNearestPosition(startPosition: Int): Boolean {
        val size = items.size
        if (startPosition < 0 || size <= startPosition) {
            return false
        }
        val startIndex = max(0, startPosition - 10)
        for (index in startPosition downTo startIndex) {
            if (items[index].getItemViewType() == R.layout.item_feed_native_ad) {
                val newIndex = index + 10
                if (newIndex <= startPosition) {
                    // Leaving the loop here, rather than returning, falls through to the default
                    // insert at startPosition + 1.
                    break
                }
                if (newIndex < 0 || items.size <= newIndex) {
                    loge("Can't insert ad into $newIndex. Reason: Index out of bounds. Items size: ${items.size}")
                    return false
                }
                logd("Ad has been inserted into $newIndex. Items size: ${items.size}")
                items.add(newIndex, FeedListItem.NativeAd())
                return true
            }
        }
        val newIndex = startPosition + 1

        items.add(newIndex, FeedListItem.NativeAd())
        logd("Ad has been inserted into $newIndex. Items size: ${items.size}")
        return true
    }

    fun clear() {
        items.clear()
    }

    /**
     * Refuses to insert when an ad already sits anywhere from five rows above to five rows below
     * startIndex, both ends clipped to the list. For startIndex 12 it checks rows 7 to 17. On
     * success the ad takes startIndex, pushes the former row down by one, and is notified as a
     * single insert.
     */
    fun insertNativeAd(startIndex: Int): Boolean {
        val size = items.size
        if (startIndex < 0 || size <= startIndex) {
            loge("Can't insert ad. Index $startIndex out of bounds. Items size: ${items.size}")
            return false
        }
        val upIndex = max(0, startIndex - 5)
        for (index in startIndex downTo upIndex) {
            if (items[index].getItemViewType() == R.layout.item_feed_native_ad) {
                loge("Can't insert ad. Found ad at $index")
                return false
            }
        }
        val downIndex = min(items.lastIndex, startIndex + 5)
        for (index in startIndex..downIndex) {
            if (items[index].getItemViewType() == R.layout.item_feed_native_ad) {
                loge("Can't insert ad. Found ad at $index")
                return false
            }
        }
        logd("Native ad has been inserted at $startIndex")
        items.add(startIndex, FeedListItem.NativeAd())
        notifyItemInserted(startIndex)
        return true
    }

    fun scrollStateChanged(currentScrollState: Int) {
        // Only stored; cards read it through currentScrollStateProvider.
        this.currentScrollState = currentScrollState
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_feed_card -> {
                val cardView = object : CardFeedView(parent.context) {
                    override var showedAt: String
                        get() {
                            // Cards in the reactions feed report a fixed placement so the detach
                            // logic does not treat them as recommended or filtered cards; assigned
                            // values are discarded.
                            return if (isFeedReactions) "reactions_to_me" else super.showedAt
                        }
                        set(value) {}
                }
                cardView.withIntro = withIntro
                this.withDislikes = this@FeedAdapter.withDislikes
                CardHolder(cardView)
            }
            R.layout.item_empty_feed -> {
                // The empty-feed footer exposes a settings button that forwards to settingsClick
                // when one was given.
                val holder = RecyclerListView.Holder(parent.inflate(viewType))
                holder.itemView.findViewById<View>(R.id.feedSettings).setOnClickListenerWithLock {
                    settingsClick?.invoke()
                }
                holder
            }
            R.layout.item_feed_native_ad -> {
                // The inflated ad layout must have NativeAdLayout as its root, or this cast
                // throws.
                NativeAdHolder(parent.inflate(viewType) as NativeAdLayout, adController)
            }
            // A bare View with no layout, used as the footer row of the reactions feed.
            R.layout.item_feed_transparent -> RecyclerListView.Holder(View(parent.context))
            else -> {
                RecyclerListView.Holder(parent.inflate(viewType))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == R.layout.item_feed_native_ad) {
            (holder as NativeAdHolder).inflateAd(adController.getFeedNativeAd())
        } else {
            val view = holder.itemView
            if (view is CardItemView) {
                // Only the card at position 0 keeps its intro.
                if (position != 0 && view is CardFeedView) {
                    view.hideIntro()
                }
                // Footer positions fall outside items and are not bound as cards.
                if (position >= 0 && position < items.size) {
                    view.cardPosition = position
                    val item = items[position]
                    if (item.getItemViewType() == R.layout.item_card_challenge) {
                        val user = (item as FeedListItem.Challenge).user
                        // The player tag is keyed by user id, so a user's card player keeps the
                        // same tag at any position.
                        view.playerTag = "feed_" + user.id
                        view.scrollState = currentScrollStateProvider
                        view.bindUser(user, user.targetIndex)
                    } else if (item.getItemViewType() == R.layout.item_feed_card) {
                        val user = (item as FeedListItem.User).user
                        view.playerTag = "feed_" + user.id
                        view.scrollState = currentScrollStateProvider
                        view.bindUser(user, user.targetIndex)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only the first payload is used; it must be an array holding a payload code followed by
        // an Int scroll state, otherwise the cast throws.
        if (payloads.isNotEmpty()) {
            val value = payloads[0] as Array<Any>
            if (holder.itemViewType == R.layout.item_feed_card) {
                if (value[0] as Int == CardHolder.PAYLOAD_SCROLL_STATE_CHANGED) {
                    (holder as CardHolder).scrollStateChanged(value[1] as Int)
                }
            }
        } else {
            // An empty payload list means a full rebind.
            onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        // Adds one empty-feed footer when bottom paging is off and one more row in the reactions
        // feed; for 8 items with paging off in the reactions feed the count is 10.
        return items.size + (if (FeedManager.isBottomPagingEnabled) 0 else 1)
            .plus(if (isFeedReactions) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) {
            // Every extra row past items uses the same type, so in the reactions feed both extra
            // rows are transparent spacers.
            if (isFeedReactions) R.layout.item_feed_transparent else R.layout.item_empty_feed
        } else {
            items[position].getItemViewType()
        }
    }

    /**
     * Linear scan returning the first card or challenge row whose user id matches, or -1; ad and
     * footer rows never match.
     */
    fun indexByUserId(userId: Long): Int {
        for (i in 0 until itemCount) {
            if (getItemViewType(i) == R.layout.item_feed_card
                || getItemViewType(i) == R.layout.item_card_challenge
            ) {
                if (i in 0 until items.size) {
                    val item = items[i]
                    if (item.getItemViewType() == R.layout.item_feed_card) {
                        if ((item as FeedListItem.User).user.id == userId) {
                            return i
                        }
                    } else if (item.getItemViewType() == R.layout.item_card_challenge) {
                        if ((item as FeedListItem.Challenge).user.id == userId) {
                            return i
                        }
                    }
                }
            }
        }
        return -1
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val view = holder.itemView
        when {
            // Card views are started on attach and paused and destroyed on detach, so each attach
            // starts a fresh card cycle.
            view is CardEventProvider -> {
                view.onCreate("CardsAdapter.onViewAttachedToWindow")
            }
            holder is NativeAdHolder -> {
                logd("FeedAdapter", "Native ad onViewAttachedToWindow")
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is NativeAdHolder) {
            logd("FeedAdapter", "onViewDetachedFromWindow")
            // An ad row counts as seen once it leaves the window.
            holder.sentSeen()
        } else {
            val view = holder.itemView
            if (view is CardEventProvider) {
                view.onPause("CardsAdapter.onViewDetachedFromWindow")
                view.onDestroy("CardsAdapter.onViewDetachedFromWindow")
            }

            if (view is CardItemView) {
                val user = view.user ?: return@onViewDetachedFromWindow
                val card = view.getCurrentCard()?.currentCard
                if (card != null) {
                    // Records the card on screen, at the player's current position, as seen before
                    // any early return below.
                    view.seenCardRunnable.start(card, view.playerPosition.toInt(), "onViewDetachedFromWindow")
                }

                // not our fragment
                activity(view.context)?.let {
                    // Stops when the hosting activity is not showing the feed, so leaving the feed
                    // screen sends no skip.
                    if (!it.isFeedView()) {
                        return@onViewDetachedFromWindow
                    }
                }

                // check last opened fragment
                if ((view.showedAt == "feed_recommended" && FeedManager.isNearbyCurrentTab()) ||
                    (view.showedAt == "feed_filtered" && FeedManager.isFeedCurrentTab())
                ) {
                    // A recommended card detached while the nearby tab is current, or a filtered
                    // card while the feed tab is current, sends no skip.
                    return@onViewDetachedFromWindow
                }
                if (feedFragment?.isFiltersBottomSheetShow() == true) {
                    return@onViewDetachedFromWindow
                }

                logEvent("feed_hide")
                // The card index may be out of range or the user may have no cards, in which case
                // nothing is skipped.
                val skipCard = user.cards?.getOrNull(view.indexCard)
                if ((view.showedAt == "feed_recommended" || view.showedAt == "feed_filtered") &&
                    skipCard != null
                ) {
                    // The scope is created here and not kept, so nothing in this adapter cancels
                    // the request; failures go to the feed manager's likes exception handler.
                    CoroutineScope(Dispatchers.IO + SupervisorJob() + FeedManager.likesExceptionsHandler).launch {
                        NetworkModule.blasterApi.skipCard(user.id, skipCard.id)
                        logd("FeedAdapter", "Need to dislike card. Position: ${user.name}")
                        if (!user.isChallenge()) {
                            // Reads and increments the counter under one lock on AccountManager,
                            // so concurrent detaches each see a distinct previous value and only
                            // the first dislike reads zero.
                            val dislikesCount = synchronized(AccountManager) {
                                val count = AccountManager.dislikesCount
                                AccountManager.dislikesCount = count + 1
                                count
                            }
                            if (dislikesCount == 0) {
                                // first dislike
                                logEvent("tutorial_completion_dislike")
                            }
                        }
                    }
                } else {
                    logd("FeedAdapter", "Don't need to dislike card. Reason: Card is already voted. Name: ${user.name}")
                }
            }
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Holds a feed card view; the payload code is what notify callers pass to reach the partial
     * bind path.
     */
    class CardHolder(private val cardView: CardFeedView) : RecyclerView.ViewHolder(cardView) {
        fun scrollStateChanged(newState: Int) {
        }

        companion object {
            const val PAYLOAD_SCROLL_STATE_CHANGED = 1214
        }
    }
}
