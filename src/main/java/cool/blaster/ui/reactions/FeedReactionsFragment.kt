/*
 * Shows a vertically snapping list of user cards from an activity-scoped view model, opening at
 * the card of the user id passed in the arguments, and resumes or pauses each card as the list
 * scrolls or the fragment is shown or hidden. The view model's users LiveData feeds a FeedAdapter.
 * The adapter is built either on the first data that arrives while resumed or on resume if data is
 * already cached, and later updates go through setItems. A scroll listener forwards scroll state
 * to the cards around the top one, pauses the top card while moving and resumes it when idle, asks
 * for more users near the end for premium accounts, and fades the backdrop at either end of the
 * list. A nextCard notification schedules a smooth scroll one card forward, and onDestroyView
 * detaches the reused lazy views so the next view can add them again.
 */
package cool.blaster.ui.reactions

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.app.AccountManager
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.feed.FeedAdapter
import cool.blaster.ui.helpers.BlasterPagerSnapHelper
import cool.blaster.ui.reactions.viewmodel.ReactionsViewModel
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.cards.CardFeedView
import cool.blaster.ui.widget.bottom_sheet.ReactionsToMeTrialBottomSheet
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.util.CardEventProvider
import cool.blaster.util.cancel
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.postUI
import cool.blaster.util.radius
import cool.blaster.util.rangeFloat
import cool.blaster.util.reverse
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setScale
import cool.blaster.util.setState
import kotlin.LazyThreadSafetyMode
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class FeedReactionsFragment : Fragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Scoped to the activity, so the user list and its loaded flag survive view recreation, and
     * any fragment asking the same activity's provider gets this instance.
     */
    private val usersViewModel : ReactionsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(requireActivity())[ReactionsViewModel::class.java]
    }
    /**
     * Set by newInstance; requireArguments throws if the fragment has no arguments, and getLong
     * gives 0 when the key is absent.
     */
    private val fromUserId by lazy {
        requireArguments().getLong("user_id")
    }

    private var feedAdapter: FeedAdapter? = null
    /**
     * Holds the pending delayed scroll from a nextCard notification, so a newer notification or
     * any scroll-state change can cancel it before it runs.
     */
    private var scrollRunnable: Runnable? = null

    /**
     * Shared by the list and by every position lookup here, so findFirstVisibleItemPosition always
     * describes cardsList.
     */
    private val mainLayoutManager = LinearLayoutManager(context)
    /**
     * Built once per fragment instance and reused across view recreations. The snap helper stops
     * each fling on one card, the item animator is off so setItems updates do not animate, and two
     * off-screen views are cached.
     */
    private val cardsList by lazy {
        val recyclerView = RecyclerListView(context).apply {
            BlasterPagerSnapHelper().attachToRecyclerView(this)
            radius(dpF(10))

            setHasFixedSize(true)
            setItemViewCacheSize(2)
            overScrollMode = View.OVER_SCROLL_NEVER
            itemAnimator = null
            layoutAnimation = null
            layoutManager = mainLayoutManager
        }
        recyclerView
    }
    /**
     * The gray backdrop's alpha follows the scroll progress at the first and last cards; like the
     * list, it outlives a single view.
     */
    private val backgroundView by lazy {
        val view = View(context)
        view.setBackgroundResource(R.drawable.gray_background)
        view
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // contentResId inflates a framelayout, so the root can be cast. The top padding of the
        // status bar height keeps the cards below the status bar.
        val frameLayout = view as FrameLayout
        frameLayout.setBackgroundColor(Color.BLACK)
        frameLayout.setPadding(0, getStatusBarHeight(), 0, 0)

        cardsList.addOnScrollListener(cardsScrollListener)

        // Added before the list, so the backdrop draws beneath the cards.
        frameLayout.addView(backgroundView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        frameLayout.addView(cardsList, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val imageView = ImageView(context).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_camera_close)
            setOnClickListenerWithLock {
                finish()
            }
        }
        frameLayout.addView(imageView, FrameLayout.LayoutParams(dp(48), dp(48)).apply {
            topMargin = dp(4)
            leftMargin = dp(8)
        })

        // Removed again in onDestroyView, so nextCard is handled only while a view exists.
        NotificationCenter.addObserver(this, NotificationCenter.nextCard)
    }

    override fun onFragmentCreated(savedInstanceState: Bundle?) {
        super.onFragmentCreated(savedInstanceState)

        usersViewModel.users.observe(viewLifecycleOwner) { data ->
            val adapter = cardsList.adapter
            if (adapter !is FeedAdapter) {
                // The first data, arriving after onResume, builds the FeedAdapter.
                if (isResumed) showUsers(data!!)
                return@observe
            }
            adapter.setItems(data!!)
        }
        // The trial sheet is offered once; update() activates the trial when the user can have it.
        ReactionsToMeTrialBottomSheet(requireContext()).takeIf { it.isCanShow() }?.show()
        // Loads only once for the activity-scoped model; on later views the cached users arrive
        // through the observer or onResume.
        if (!usersViewModel.isReactionsLoaded) usersViewModel.update()
    }

    override val swipeType: SwipeType get() = SwipeType.LEFT

    /**
     * The lazy views survive the view, so they are detached from the old root here; otherwise
     * addView in the next onViewAvailable would throw because they still have a parent.
     */
    override fun onDestroyView() {
        cardsList.adapter = null
        cardsList.removeOnScrollListener(cardsScrollListener)
        (cardsList.parent as? ViewGroup)?.removeView(cardsList)
        (backgroundView.parent as? ViewGroup)?.removeView(backgroundView)
        startCardsRunnable.cancel()
        NotificationCenter.removeObserver(this, NotificationCenter.nextCard)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Drops any pending run of startCardsRunnable before the cards are set up again.
        startCardsRunnable.cancel()

        // A new adapter is built on resume only when none is attached, because onDestroyView detaches the previous one.
        if (cardsList.adapter !is FeedAdapter) usersViewModel.users.value?.let(::showUsers)
        // Resumes the top card once the list has drawn.
        firstResume()
    }

    private fun showUsers(users: ArrayList<cool.blaster.api.data.UserData>) {
        feedAdapter = FeedAdapter(null, false, false, true).apply {
            setItems(users)
        }
        cardsList.adapter = feedAdapter
        // indexByUserId returns -1 when the user is absent, and the list then opens at position 1;
        // a user at index 4 opens at card 4.
        val index = feedAdapter!!.indexByUserId(fromUserId)
        cardsList.scrollToPosition(if (index == -1) 1 else index)
    }

    /**
     * The top card resumes only when the fragment becomes visible and is the last fragment; in
     * every other case it is paused.
     */
    override fun onToggleVisibleFragment(isVisible: Boolean) {
        super.onToggleVisibleFragment(isVisible)
        if (isVisible && isLastFragment()) {
            val position = mainLayoutManager.findFirstVisibleItemPosition()
            val cardProvider = findCardProvider(position)
            cardProvider?.setState(CardEventProvider.Type.RESUME, "FeedReactionsFragment.onToggleVisibleFragment")
        } else {
            val position = mainLayoutManager.findFirstVisibleItemPosition()
            val cardProvider = findCardProvider(position)
            cardProvider?.setState(CardEventProvider.Type.PAUSE, "FeedReactionsFragment.onToggleVisibleFragment")
        }
    }

    /**
     * Returns null when nothing is laid out at the position, for example -1 or an off-screen row,
     * or when the view is not a CardEventProvider.
     */
    private fun findCardProvider(position: Int): CardEventProvider? {
        val itemView = mainLayoutManager.findViewByPosition(position)
        return if (itemView is CardEventProvider) itemView else null
    }

    /**
     * Forwards only when a CardItemView sits at the position, and it passes just the state, so the
     * adapter can receive the same state up to three times per change.
     */
    private fun setCardScrollState(position: Int, newState: Int): Boolean {
        val itemView = mainLayoutManager.findViewByPosition(position)
        return if (itemView is CardItemView) {
            feedAdapter?.scrollStateChanged(newState)
            true
        } else false
    }

    /**
     * Waits for the next draw so positions are valid, then waits 250 ms more before calling
     * onResume on the top card.
     */
    private fun firstResume() {
        cardsList.runOnDraw {
            postUI({
                val position = mainLayoutManager.findFirstVisibleItemPosition()
                val cardProvider = findCardProvider(position)
                cardProvider?.onResume("FeedReactionsFragment.firstResume")
            }, 250L)
        }
    }

    /**
     * Ignored unless resumed. A pending scroll is cancelled first, so a burst of notifications
     * moves one card, for example from first visible 3 to 4, 80 ms after the last one.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.nextCard) {
            if (isResumed()) {
                scrollRunnable?.cancel()
                scrollRunnable = Runnable {
                    cardsList.smoothScrollToPosition(mainLayoutManager.findFirstVisibleItemPosition() + 1)
                }
                postUI(scrollRunnable, 80L)
            }
        }
    }

    override fun contentResId(): Int {
        return R.layout.framelayout
    }

    /**
     * Always targets position 0, not the current top card; it is resumed only while the fragment
     * is visible to the user.
     */
    private val startCardsRunnable: Runnable = Runnable {
        if (isVisibleFragmentForUser) {
            val cardProvider = findCardProvider(0)
            cardProvider?.setState(CardEventProvider.Type.RESUME, "FeedReactionsFragment.startCardsRunnable")
        } else {
            val cardProvider = findCardProvider(0)
            cardProvider?.setState(CardEventProvider.Type.PAUSE, "FeedReactionsFragment.startCardsRunnable")
        }
    }

    private val cardsScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val adapter = recyclerView.adapter ?: return
            if (adapter !is FeedAdapter) return

            // Any scroll-state change, including a user drag, drops a pending nextCard scroll.
            scrollRunnable?.cancel()

            val position = mainLayoutManager.findFirstVisibleItemPosition()
            // Neighbours on both sides get the state because a card can be partly visible above or
            // below the top one.
            setCardScrollState(position - 1, newState)
            setCardScrollState(position, newState)
            setCardScrollState(position + 1, newState)

            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                // Posted so the pause reads positions after the layout updates. The first row,
                // position 0, is never paused here.
                recyclerView.post {
                    if (mainLayoutManager.findFirstVisibleItemPosition() > 0) {
                        val cardProvider = findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())
                        cardProvider?.setState(CardEventProvider.Type.PAUSE, "CardsFragment.cardsScrollListener.onScrollStateChanged = $newState")
                    }
                }
            } else {
                // On idle the card now on top resumes, and firstResume sends it another onResume
                // after the next draw.
                val position = mainLayoutManager.findFirstVisibleItemPosition()
                val cardProvider = findCardProvider(position)
                cardProvider?.setState(CardEventProvider.Type.RESUME, "FeedReactionsFragment.cardsScrollListener.onScrollStateChanged = RecyclerView.SCROLL_STATE_IDLE")
                if (feedAdapter?.items != null && position >= 0 && position <= feedAdapter!!.itemCount) {
                    firstResume()
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val adapter = cardsList.adapter ?: return
            if (adapter !is FeedAdapter) return

            val firstVisibleItemPosition = mainLayoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = mainLayoutManager.findLastVisibleItemPosition()

            // Requests the next page only when scrolling down with fewer than 3 items left after
            // the last visible one, at the number of users shown (the list has a row that is not
            // a user). It can fire on every scroll event while inside that margin.
            if (dy > 0 && mainLayoutManager.itemCount - lastVisibleItemPosition < 3 && AccountManager.isPremiumActivated) {
                // The offset is the number of users already loaded, so with 20 users it calls
                // loadOffset(20).
                usersViewModel.loadOffset(usersViewModel.users.value?.size ?: 0)
            }

            val view = mainLayoutManager.findViewByPosition(firstVisibleItemPosition) ?: return
            // The fraction of the top row scrolled off, clamped to 0..1. For example, top -300
            // with height 1000 gives 0.3.
            val progress = min(1f, max(0f, abs(view.top.toFloat() / view.height)))
            if (view is CardFeedView) {
                view.scrollProgress(view.height.toFloat(), progress)
            }

            // Fade the backdrop with the first card, and shrink and close once scrolled past the last one
            if (firstVisibleItemPosition == 0) {
                backgroundView.alpha = progress
                // The root background alpha in 0..255; a progress of 0.3 gives ceil(76.5) = 77.
                this@FeedReactionsFragment.view?.background?.alpha = ceil(255 * progress).toInt()
            } else if (cardsList.adapter != null && lastVisibleItemPosition + 1 >= cardsList.adapter!!.itemCount && backgroundView.alpha != 0f) {
                // Once the row is fully scrolled off, the root is hidden rather than the fragment
                // being finished.
                if (progress >= 0.999f) {
                    this@FeedReactionsFragment.view?.visibility = View.GONE
                } else {
                    backgroundView.alpha = reverse(progress)
                    // The backdrop alpha and the card scale both follow reverse(progress), and the
                    // scale is passed through rangeFloat with bounds 0.4 and 1; the root alpha
                    // then copies the backdrop alpha.
                    setScale(view, rangeFloat(0.4f, 1f, reverse(progress)))
                    this@FeedReactionsFragment.view?.background?.alpha = ceil(255 * backgroundView.alpha).toInt()
                }
            }
        }
    }

    companion object {
        /**
         * Stores the user id under "user_id", the key that fromUserId reads back.
         */
        fun newInstance(userId: Long) : FeedReactionsFragment {
            val bundle = Bundle().apply { putLong("user_id", userId) }
            val fragment = FeedReactionsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
