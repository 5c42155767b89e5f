/*
 * Shows the cards of one idea as a list that snaps from card to card, loading the idea through an
 * IdeasViewModel keyed by the idea id from the arguments. The view model's idea state fills the
 * adapter, jumps to the card the screen was opened from and, once resumed, starts that card. A
 * scroll listener pages in more cards near the end of the list and pauses or resumes card playback
 * as scrolling starts and settles. The nextCard notification moves the list on by one card, and
 * the add-card buttons open login or card creation depending on the account and the idea type.
 */
package cool.blaster.ui.ideas.idea_cards

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.api.data.Idea
import cool.blaster.app.AccountManager
import cool.blaster.app.DataStatus
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.app.StateData
import cool.blaster.app.sendScreenName
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.BlasterPagerSnapHelper
import cool.blaster.ui.ideas.IdeasViewModel
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.CardEventProvider
import cool.blaster.util.cancel
import cool.blaster.util.dpF
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.logEvent
import cool.blaster.util.postUI
import cool.blaster.util.radius
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setState
import cool.player.ExoPlayerHelper

import kotlin.LazyThreadSafetyMode

class IdeaCardsFragment : Fragment(), NotificationCenter.NotificationCenterDelegate, CardMediaView.FragmentCardProvider {

    override val swipeType: SwipeType
        get() = SwipeType.LEFT

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_idea_cards

    /**
     * Read from the arguments that newInstance writes; Bundle.getLong gives 0 when the key is
     * absent.
     */
    private val ideaId by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getLong("idea_id")
    }

    /**
     * Id of the card to show first; getStartCardPosition searches the loaded cards for it.
     */
    private val openedFromCardId by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getLong(CARD_ID_KEY)
    }

    /**
     * Scoped to this fragment; the idea id is copied into the view model on first access, so any
     * work there that needs the id depends on this property having been read first.
     */
    private val ideasViewModel: IdeasViewModel by lazy {
        ViewModelProvider(this).get(IdeasViewModel::class.java).apply {
            this.ideaId = this@IdeaCardsFragment.ideaId
        }
    }

    /**
     * Created with the fragment, not the view, so it outlives view recreation; onDestroyView
     * detaches it from the list and clears its provider.
     */
    private val cardsAdapter = IdeaCardsAdapter(null)

    override fun onViewAvailable(view: View, savedText: Bundle?) {
        // Releases every player before this screen's cards can start their own.
        ExoPlayerHelper.hardReleaseAll()

        view.setBackgroundColor(Color.BLACK)
        // Top padding equal to the status bar height keeps the list below the status bar.
        view.setPadding(0, getStatusBarHeight(), 0, 0)


        view.findViewById<ImageView>(R.id.close).setOnClickListenerWithLock { finish() }

        // The adapter uses this fragment as its CardMediaView.FragmentCardProvider until
        // onDestroyView sets it back to null.
        cardsAdapter.fragmentCardProvider = this

        val cardsRecyclerView = view.findViewById<RecyclerListView>(R.id.recycler)

        cardsRecyclerView.adapter = cardsAdapter

        val pagerHelper = BlasterPagerSnapHelper()
        pagerHelper.attachToRecyclerView(cardsRecyclerView)

        cardsRecyclerView.radius(cardsRecyclerView.dpF(10))

        cardsRecyclerView.apply {
            setHasFixedSize(true)
            // Keeps two off-screen card views cached and turns off item and layout animations.
            setItemViewCacheSize(2)
            overScrollMode = View.OVER_SCROLL_NEVER
            itemAnimator = null
            layoutAnimation = null
        }

        cardsRecyclerView.layoutManager = mainLayoutManager
        // The scroll listener drives paging and the pause and resume calls on cards.
        cardsRecyclerView.addOnScrollListener(cardsScrollListener)

        // The nextCard id must match removeObserver in onDestroyView and the check in
        // didReceivedNotification.
        NotificationCenter.addObserver(this, NotificationCenter.nextCard)


        // Without login this opens LoginFragment; with an unloaded idea the multi-video tab opens
        // with no idea data, an interview idea opens the interview tab with its tag, and any other
        // idea passes id, name and tag to the multi-video tab.
        val addCardClickListener = View.OnClickListener {
            if (!AccountManager.isAuthorized()) {
                addFragment(LoginFragment.newInstance())
            } else {
                val idea = ideasViewModel.ideaState.value.data
                when {
                    idea == null -> {
                        addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_MULTI_VIDEO))
                    }
                    idea.isInterview() -> {
                        addFragment(
                            CreateCardFragment.newInstance(
                                CreateCardFragment.TAB_INTERVIEW,
                                hashtag = idea.tag
                            )
                        )
                    }
                    else -> {
                        addFragment(
                            CreateCardFragment.newInstance(
                                CreateCardFragment.TAB_MULTI_VIDEO,
                                idea.id,
                                idea.name,
                                idea.tag
                            )
                        )
                    }
                }
            }
        }

        view.findViewById<AppCompatButton>(R.id.addCardBtn).setOnClickListenerWithLock(addCardClickListener)
        // The button and its container share one listener, so a tap on either acts the same.
        view.findViewById<FrameLayout>(R.id.addCardBtnContainer).setOnClickListenerWithLock(addCardClickListener)

        ideasViewModel.ideaState.observe(
            viewLifecycleOwner,
            Observer<StateData<Idea>> { state ->
                when (state.status) {
                    // A full load sets the idea name, replaces the items, jumps to the start card
                    // and queues that card's start; loading and error states fall through to the
                    // empty branch.
                    DataStatus.SUCCESS -> {
                        val idea = state.data!!
                        cardsAdapter.ideaName = idea.name
                        cardsAdapter.setItems(idea.cards)

                        // Position 0 is already on screen, so only a later card needs a jump; with
                        // card ids 5, 9, 12 and opened-from id 9, position 1 is scrolled to.
                        getStartCardPosition().let { position ->
                            if (position > 0) {
                                cardsRecyclerView.scrollToPosition(position)
                            }
                        }

                        if (idea.isInterview()) {
                            view.findViewById<AppCompatButton>(R.id.addCardBtn).apply {
                                setText(cool.blaster.R.string.ideas_btn_interview)
                            }
                        }
                        lifecycleScope.launchWhenResumed {
                            // Drops any start still queued from an earlier success, so repeated
                            // results start the card once.
                            cancel(startCardsRunnable)
                            cardsRecyclerView.runOnDraw {
                                // Waits for the next draw plus 350 ms so the card views exist
                                // before startCardsRunnable looks them up.
                                view.postDelayed(startCardsRunnable, 350)
                            }
                        }
                    }
                    DataStatus.SUCCESS_PAGING -> {
                        // A paging result only swaps in the longer card list and leaves position
                        // and playback alone.
                        cardsAdapter.setItems(state.data!!.cards)
                    }
                    else -> {
                    }
                }
            }
        )

        logEvent("ideas_card_open", "id", ideaId)
        sendScreenName("Idea Videos")
    }

    /**
     * Position of the card whose id equals [openedFromCardId], or 0 if there is none.
     */
    private fun getStartCardPosition(): Int {
        // The first matching card wins; no loaded idea, an empty list or no match all give 0.
        return ideasViewModel.ideaState.value.data?.let {
            for (i in 0 until it.cards.size) {
                val card = it.cards[i]
                if (card.id == openedFromCardId) {
                    return i
                }
            }
            0
        } ?: 0
    }

    /**
     * Cards count as visible only while this fragment is the last one in the stack.
     */
    override fun isFragmentVisible(): Boolean = isLastFragment()

    override fun onDestroyView() {
        // Stops players, then cuts the links from the long-lived adapter and the pending runnables
        // to the old view, and removes the nextCard observer so notifications stop reaching a
        // fragment with no view.
        ExoPlayerHelper.hardReleaseAll()
        cardsAdapter.fragmentCardProvider = null
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = null
        cancel(startCardsRunnable)
        scrollRunnable?.let { cancel(it) }
        NotificationCenter.removeObserver(this, NotificationCenter.nextCard)
        super.onDestroyView()
    }


    override fun onToggleVisibleFragment(isFront: Boolean) {
        super.onToggleVisibleFragment(isFront)

        // The first visible card resumes only when this fragment is both in front and last; every
        // other case pauses it.
        if (isFront && isLastFragment()) {
            findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())
                ?.setState(
                    CardEventProvider.Type.RESUME,
                    "IdeaCardsFragment.onToggleVisibleFragment"
                )
        } else {
            findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())
                ?.setState(
                    CardEventProvider.Type.PAUSE,
                    "IdeaCardsFragment.onToggleVisibleFragment"
                )
        }
    }

    private val mainLayoutManager = LinearLayoutManager(context)

    /**
     * Pending nextCard scroll, kept so a newer notification, a user scroll or onDestroyView can
     * cancel it.
     */
    private var scrollRunnable: Runnable? = null

    private val cardsScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val lastVisiblePosition = mainLayoutManager.findLastVisibleItemPosition()
            // Prefetch while scrolling down: with 10 items and last visible position 8, 10 - 8 = 2
            // < 3, so more details are requested.
            if (dy > 0 && mainLayoutManager.itemCount - lastVisiblePosition < 3) {
                ideasViewModel.loadIdeaDetails(false)
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The adapter is null after onDestroyView, so events during teardown are ignored.
            val adapter = recyclerView.adapter ?: return

            if (adapter !is IdeaCardsAdapter) return

            // A user scroll cancels a queued nextCard jump so the two don't fight.
            scrollRunnable?.let { cancel(it) }
            val firstPosition = mainLayoutManager.findFirstVisibleItemPosition()

            // Each call writes newState into the adapter's shared currentScrollState whether or
            // not a view exists at that position.
            setCardScrollState(firstPosition - 1, newState)
            setCardScrollState(firstPosition, newState)
            setCardScrollState(firstPosition + 1, newState)

            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                recyclerView.post {
                    // Posted so the check runs after layout; findFirstVisibleItemPosition returns
                    // -1 with no views, and the > 0 test also leaves position 0 unpaused.
                    if (mainLayoutManager.findFirstVisibleItemPosition() > 0) {
                        findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())
                            ?.setState(
                                CardEventProvider.Type.PAUSE,
                                "IdeaCardsFragment.cardsScrollListener.onScrollStateChanged = $newState"
                            )
                    }
                }
            } else {
                // When scrolling settles, the card at the first visible position is resumed, then
                // resumed again after the next draw plus 350 ms through onResume on whichever card
                // is first visible by then.
                val position = mainLayoutManager.findFirstVisibleItemPosition()
                val view = mainLayoutManager.findViewByPosition(position)
                if (view != null) {
                    findCardProvider(position)
                        ?.setState(
                            CardEventProvider.Type.RESUME,
                            "IdeaCardsFragment.cardsScrollListener.onScrollStateChanged = RecyclerView.SCROLL_STATE_IDLE"
                        )

                    if (position in 0..cardsAdapter.itemCount) {
                        val recycler = requireView().findViewById<RecyclerListView>(R.id.recycler)
                        // after the next draw, resume the first visible card again with a short delay
                        recycler.runOnDraw { view.postDelayed({ findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())?.onResume("IdeaCardsFragment.firstResume") }, 350) }
                    }
                }
            }
        }
    }

    private val startCardsRunnable = Runnable {
        // Resumes the start card if the user can see this fragment, otherwise pauses it so it
        // stays silent.
        if (isVisibleFragmentForUser) {
            findCardProvider(getStartCardPosition())
                ?.setState(
                    CardEventProvider.Type.RESUME,
                    "IdeaCardsFragment.startCardsRunnable"
                )
        } else {
            findCardProvider(getStartCardPosition())
                ?.setState(
                    CardEventProvider.Type.PAUSE,
                    "IdeaCardsFragment.startCardsRunnable"
                )
        }
    }


    private fun findCardProvider(position: Int): CardEventProvider? {
        // Null when no view is laid out at the position, including -1, or when the view is not a
        // CardEventProvider.
        return mainLayoutManager.findViewByPosition(position).let { view ->
            (view as? CardEventProvider)
        }
    }

    private fun setCardScrollState(position: Int, scrollState: Int): Boolean {
        return (mainLayoutManager.findViewByPosition(position)).let { view ->
            cardsAdapter.currentScrollState = scrollState;
            (view as? CardItemView) != null
        }
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        // Notification nextCard advances to the next card after 80 ms. Only resumed fragments
        // react, and a newer notification replaces any pending scroll, so a burst moves one card.
        if (id == NotificationCenter.nextCard) {
            if (isResumed()) {
                scrollRunnable?.let { cancel(it) }
                // Targets the card after the first visible one, so with card 3 on top the list
                // scrolls to 4.
                scrollRunnable = Runnable {
                    requireView().findViewById<RecyclerListView>(R.id.recycler)
                        .smoothScrollToPosition(mainLayoutManager.findFirstVisibleItemPosition().inc())
                }
                postUI(scrollRunnable!!, 80L)
            }
        }
    }

    companion object {

        const val CARD_ID_KEY = "card_id_key"

        /**
         * Both factories store the same two keys; the Idea overload keeps only the idea's id, so
         * the view model still loads the idea itself.
         */
        fun newInstance(ideaId: Long, cardId: Long) = IdeaCardsFragment().apply {
            arguments = Bundle().apply {
                putLong("idea_id", ideaId)
                putLong(CARD_ID_KEY, cardId)
            }
        }

        fun newInstance(idea: Idea, cardId: Long) = IdeaCardsFragment().apply {
            arguments = Bundle().apply {
                putLong("idea_id", idea.id)
                putLong(CARD_ID_KEY, cardId)
            }
        }
    }
}
