/*
 * Shows a vertical, page-snapping list of cards whose adapter is swapped to match shared
 * FeedManager state: hidden profile, location placeholder, loading placeholders, error, empty
 * result or the real cards. Data and events arrive through NotificationCenter observers that are
 * registered in onViewAvailable and removed in onDestroyView; cardsNotify feeds updateListState,
 * nextCard advances one card, and showAd/adReadyToShow insert native ads or show interstitials.
 * Playback of each card is driven through CardEventProvider views found by layout-manager
 * position, on visibility changes, scroll-state changes and a delayed firstResume after each draw.
 * Scrolling near the end requests the next page, and a rewind helper lets the user swipe back,
 * subject to FeedManager.isRewindAllow.
 */
package cool.blaster.ui.feed

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.ads.AdController
import cool.blaster.api.data.AdSocketResponse
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.AppFragmentPage
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.ui.adapter.FeedEmptyAdapter
import cool.blaster.ui.adapter.FeedErrorAdapter
import cool.blaster.ui.adapter.HiddenProfileAdapter
import cool.blaster.ui.adapter.LocationPermissionAdapter
import cool.blaster.ui.adapter.PlaceholderCardAdapter
import cool.blaster.ui.common.list.PageRewindHelper
import cool.blaster.ui.feed.filters.FeedFiltersBottomSheetFragment
import cool.blaster.ui.helpers.BlasterPagerSnapHelper
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.cards.CardFeedView
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.CardEventProvider
import cool.blaster.util.LocationUtil
import cool.blaster.util.cancel
import cool.blaster.util.logd
import cool.blaster.util.activity
import cool.blaster.util.postUI
import cool.blaster.util.setState
import cool.blaster.util.dpF
import cool.blaster.util.radius
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.player.ExoPlayerHelper

import kotlinx.coroutines.launch
import kotlin.math.abs

class FeedFragment : AppFragmentPage(),
    NotificationCenter.NotificationCenterDelegate,
    Fragment.IgnoreIsFakeBars {

    companion object {
        /**
         * Builds the fragment with the page position stored in its arguments through buildParams.
         */
        fun newInstance(position: Int) = FeedFragment().apply {
            arguments = buildParams(position)
        }
    }

    /**
     * The single layout manager used by the list, the rewind helper and every position lookup
     * below (card providers, paging threshold, ad placement, match check).
     */
    internal val mainLayoutManager = LinearLayoutManager(context)

    /**
     * Makes each fling settle on exactly one card; it is attached to the list in onViewAvailable.
     */
    private val snapHelper = BlasterPagerSnapHelper()

    /**
     * Reset to 0 whenever the card adapter is filled, and set to the first fully visible position
     * each time scrolling goes idle on a card.
     */
    private var previousScrollPosition = 0

    /**
     * Passed to FeedAdapter; opens the filters sheet unless one is already present under the same
     * tag, and on dismissal records that the filters showcase was seen.
     */
    private val emptyClick: () -> Unit = {
        if (!isFiltersBottomSheetShow()) {
            val bottomSheet = FeedFiltersBottomSheetFragment()
            // showNow commits at once, so isFiltersBottomSheetShow finds the sheet by tag
            // immediately and a second tap cannot stack another sheet.
            bottomSheet.showNow(
                childFragmentManager,
                FeedFiltersBottomSheetFragment::class.simpleName
            )

            bottomSheet.onDismiss = {
                FeedManager.isFeedFiltersShowcaseShowed = true
            }
        }
    }

    /**
     * True only while the rewind permission check runs; the rewind helper refuses further
     * swipe-backs and the idle scroll handler skips resuming cards during that time.
     */
    var isRewindProcessing = false

    /**
     * Picks the list content by the first matching rule, so order matters: a paused account on the
     * nearby tab shows HiddenProfileAdapter even when cards exist. A non-null page appends only
     * those cards to an existing FeedAdapter instead of replacing its items.
     */
    private fun updateListState(newcardsFromPaging: ArrayList<UserData>? = null) {
        if (newcardsFromPaging?.isNotEmpty() == true) {
            logd("updateListState. newCardsFromPaging: Size: ${newcardsFromPaging.size}; ${newcardsFromPaging[0].id}, ${newcardsFromPaging[0].name} :: ${newcardsFromPaging[newcardsFromPaging.lastIndex].id}, ${newcardsFromPaging[newcardsFromPaging.lastIndex].name}")
        } else {
            logd("updateListState. Paging is null")
        }

        // Drops any pending start of card 0 so it cannot act on the adapter about to be replaced.
        startCardsRunnable.cancel()

        // findViewById returns null when the layout has no list, in which case nothing is changed.
        if (requireView().findViewById<RecyclerListView>(R.id.cardsList) == null) {
            logd("updateListState. cardsList is null")
            return
        }

        when {
            FeedManager.isNearbyCurrentTab() && AccountManager.isPaused -> {
                if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is HiddenProfileAdapter) {
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                        HiddenProfileAdapter()
                }
            }

            // Example: permission granted but location services off and no valid last location
            // gives the placeholder; if it is already shown it is rebound so it reflects the
            // current permission and location state.
            FeedManager.isNearbyCurrentTab() && !LocationUtil.isLastLocationValid() && !(LocationUtil.isLocationPermissionGranted() && LocationUtil.isLocationEnabled()) -> {
                if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is LocationPermissionAdapter) {
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                        LocationPermissionAdapter(context)
                } else {
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter?.notifyDataSetChanged()
                }
            }

            // No cards means no result yet: while loading, placeholders are shown unless an error
            // screen is already up; when not loading, an error screen is shown whose retry
            // re-requests the current tab.
            FeedManager.cards == null -> {
                if (FeedManager.isLoading) {
                    if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is FeedErrorAdapter && requireView().findViewById<RecyclerListView>(
                            R.id.cardsList
                        ).adapter !is PlaceholderCardAdapter
                    ) {
                        requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                            PlaceholderCardAdapter()
                    }
                } else {
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                        FeedErrorAdapter {
                            if (FeedManager.isFeedCurrentTab())
                                FeedManager.requestFeed(false)
                            else
                                FeedManager.requestNearbyFeed(false)
                        }
                }
            }

            // An empty result shows the empty screen, whose action resets the filters.
            FeedManager.cards!!.isEmpty() -> {
                if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is FeedEmptyAdapter) {
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                        FeedEmptyAdapter { FeedManager.resetFilters() }
                }
            }

            else -> {
                previousScrollPosition = 0

                // A new FeedAdapter gets the whole list and a back reference to this fragment; an
                // existing one is refilled or appended to, and its withDislikes flag is refreshed
                // because the tab may have changed.
                if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is FeedAdapter) {
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                        FeedAdapter(
                            emptyClick,
                            FeedManager.isNearbyCurrentTab()
                        ).also {
                            it.feedFragment = this
                            it.setItems(FeedManager.cards!!)
                        }
                } else {
                    val adapter =
                        requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as FeedAdapter
                    if (newcardsFromPaging == null) {
                        adapter.setItems(FeedManager.cards!!)
                    } else adapter.addItems(newcardsFromPaging)
                    adapter.withDislikes = FeedManager.isNearbyCurrentTab()
                }

                // The showcase opens 500 ms after the cards are shown; the sheet check is repeated
                // when the delayed block runs because one may have opened meanwhile.
                if (FeedManager.isNeedShowFiltersShowcase()) {
                    view?.postDelayed({
                        if (!isFiltersBottomSheetShow()) {
                            val bottomSheet = FeedFiltersBottomSheetFragment()
                            bottomSheet.showNow(
                                childFragmentManager,
                                FeedFiltersBottomSheetFragment::class.simpleName
                            )

                            bottomSheet.onDismiss = {
                                FeedManager.isFeedFiltersShowcaseShowed = true
                            }
                        }
                    }, 500)
                }
            }
        }

        // Runs for every branch, so whatever card ends up first is resumed after the next draw.
        firstResume()
    }

    /**
     * Resumes or pauses the card at position 0 depending on whether the fragment is visible to the
     * user.
     */
    private val startCardsRunnable = Runnable {
        val state =
            if (isVisibleFragmentForUser) CardEventProvider.Type.RESUME
            else CardEventProvider.Type.PAUSE

        findCardProvider(0)?.also {
            it.setState(state, "CardsFragment.startCardsRunnable")
        }
    }

    /**
     * Smoothly scrolls one card past the first visible one; posted by nextCard and cancelled by
     * any scroll-state change.
     */
    private var scrollRunnable: Runnable = Runnable {
        requireView().findViewById<RecyclerListView>(R.id.cardsList)
            ?.smoothScrollToPosition(mainLayoutManager.findFirstVisibleItemPosition() + 1)
    }

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_feed

    /**
     * True while a filters sheet is attached to this fragment under its class-name tag.
     */
    fun isFiltersBottomSheetShow() = childFragmentManager.findFragmentByTag(
        FeedFiltersBottomSheetFragment::class.simpleName
    ) != null

    /**
     * Resumes or pauses the first visible card with the fragment's visibility. For a media card
     * becoming visible, a missing player or a player without a current media item both give null
     * here, and the card is then sent CREATE so it sets up playback again.
     */
    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)

        val state =
            if (visible) CardEventProvider.Type.RESUME
            else CardEventProvider.Type.PAUSE
        val provider = findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())

        provider?.also {
            it.setState(state, "CardsFragment.onToggleVisibleFragment")
        }

        if (visible && provider is CardMediaView) {
            ExoPlayerHelper.getPlayer(provider.playerTag)
                ?.currentMediaItem
                .also {
                    if (it == null) {
                        provider.setState(
                            CardEventProvider.Type.CREATE,
                            "CardsFragment.onToggleVisibleFragment"
                        )
                    }
                }
        }
    }

    /**
     * Sets insets and the ideas button, configures the list, registers observers and starts the
     * first load.
     */
    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Top padding becomes the initial top padding plus the status bar height.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.updatePadding(
                top = initialPadding.top + this.getStatusBarHeight()
            )
        }

        requireView().findViewById<ImageView>(R.id.ideasBtn)
            .setOnClickListenerWithLock { addFragment(IdeasFragment.newInstance(false)) }

        requireView().findViewById<RecyclerListView>(R.id.cardsList).apply {
            // The rewind helper keeps the layout manager it is attached with, so it is set first.
            layoutManager = mainLayoutManager
            // Swipe-back is allowed only while no rewind check is running. When a rewound item is
            // a user card, FeedManager decides; if the rewind is refused, the list scrolls forward
            // again to index + 1 and the dialog is posted to show after that scroll request.
            cardsPageRewindHelper.attach(
                recyclerView = this,
                swipeBackAllowedPredicate = {
                    !isRewindProcessing
                },
                onRewind = { index ->
                    val adapter =
                        requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as? FeedAdapter
                    adapter?.let {
                        val item = adapter.items[index]
                        if (item is FeedListItem.User) {
                            // Runs in lifecycleScope, so the check is cancelled together with the
                            // fragment's lifecycle.
                            lifecycleScope.launch {
                                isRewindProcessing = true
                                if (!FeedManager.isRewindAllow(
                                        userId = item.user.id
                                    )
                                ) {
                                    isRewindProcessing = false
                                    // Uses the nullable view because it may be gone by the time
                                    // the check finishes.
                                    this@FeedFragment.view?.findViewById<RecyclerListView>(R.id.cardsList)?.run {
                                        this.smoothScrollToPosition(index + 1)
                                        post {
                                            activity(this@FeedFragment.context)?.showHyperBlasterDialog()
                                        }
                                    }
                                } else {
                                    isRewindProcessing = false
                                }
                            }
                        }
                    }
                }
            )
            // The card pages have a fixed size, so adapter changes do not force the list itself to
            // re-measure.
            setHasFixedSize(true)
            overScrollMode = View.OVER_SCROLL_NEVER

            snapHelper.attachToRecyclerView(this)

            // Rounds the list corners by 10 dp.
            radius(dpF(10))
            // With no item animator, native-ad inserts and item refills appear without change
            // animations.
            itemAnimator = null
            layoutAnimation = null
            // Keeps up to two off-screen card views ready for reuse without rebinding.
            setItemViewCacheSize(2)
            setBackgroundResource(cool.blaster.R.drawable.gray_background)
            addOnScrollListener(cardsScrollListener)
        }

        // The same five ids are removed in onDestroyView; both lists must stay in sync, or
        // callbacks keep arriving for a destroyed view.
        NotificationCenter.apply {
            arrayOf(
                NotificationCenter.cardsNotify,
                NotificationCenter.nextCard,
                NotificationCenter.locationPlaceholderStateNotify,
                NotificationCenter.showAd,
                NotificationCenter.adReadyToShow,
            ).forEach {
                addObserver(this@FeedFragment, it)
            }
        }

        // When authorized and not on the feed tab, the nearby feed is requested only when access
        // is allowed and location is usable; otherwise no request is made and the list shows a
        // placeholder or error state. An unauthorized user, or the feed tab, always requests the
        // main feed.
        if (AccountManager.isAuthorized() && !FeedManager.isFeedCurrentTab()) {
            if (FeedManager.isCurrentFeedAccessAllowed() &&
                (LocationUtil.isLastLocationValid() || LocationUtil.isLocationPermissionGranted() && LocationUtil.isLocationEnabled())
            ) FeedManager.requestNearbyFeed()
            else {
                // Clearing isLoading makes updateListState choose the error screen over loading
                // placeholders when no cards exist, unless an earlier rule matches first.
                FeedManager.isLoading = false
                updateListState()
            }
        } else FeedManager.requestFeed()
    }

    /**
     * Unregisters observers first, then clears shared feed state so a recreated view starts empty
     * and onResume requests data again, then releases ads and all players before the base class
     * tears the view down.
     */
    override fun onDestroyView() {
        NotificationCenter.run {
            arrayOf(
                NotificationCenter.cardsNotify,
                NotificationCenter.nextCard,
                NotificationCenter.locationPlaceholderStateNotify,
                NotificationCenter.showAd,
                NotificationCenter.adReadyToShow,
            ).forEach {
                removeObserver(this@FeedFragment, it)
            }
        }

        FeedManager.cards?.clear()
        FeedManager.clearLoadingState()
        startCardsRunnable.cancel()
        AdController.destroy()
        ExoPlayerHelper.hardReleaseAll()

        super.onDestroyView()
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        when (id) {
            // Only while resumed; cancelling before posting collapses rapid nextCard events into
            // one scroll 80 ms after the last one.
            NotificationCenter.nextCard -> {
                if (isResumed) {
                    scrollRunnable.cancel()
                    postUI(scrollRunnable, 80L)
                }
            }

            // A non-empty page is appended. An empty or non-list argument is ignored when cards
            // are already shown, so the list is not reset; otherwise the state is rebuilt. A
            // notification with no arguments always rebuilds from FeedManager.cards.
            NotificationCenter.cardsNotify -> {
                if (args.isNotEmpty()) {
                    // Because of type erasure the cast only checks for ArrayList; element types
                    // are not verified.
                    val newcardsFromPaging = args[0] as? ArrayList<UserData>

                    if (newcardsFromPaging?.isNotEmpty() == true) {
                        logd("cardsNotify. Paging. First: ${newcardsFromPaging[0].id}, ${newcardsFromPaging[0].name}; Last ${newcardsFromPaging[newcardsFromPaging.lastIndex].id}, ${newcardsFromPaging[newcardsFromPaging.lastIndex].name}")
                    } else if ((requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as? FeedAdapter) != null) return

                    updateListState(
                        newcardsFromPaging = newcardsFromPaging
                    )
                } else {
                    logd("cardsNotify")
                    updateListState()
                }
            }

            // Ignored on the feed tab. With no adapter yet, a placeholder is created with the
            // given state; an existing placeholder gets the new state and is rebound; any other
            // adapter is left alone.
            NotificationCenter.locationPlaceholderStateNotify -> {
                if (FeedManager.isFeedCurrentTab()) return

                when (val adapter =
                    requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter) {
                    null -> {
                        requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter =
                            LocationPermissionAdapter(context, args[0] as Int)
                    }

                    is LocationPermissionAdapter -> {
                        adapter.state = args[0] as Int
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            NotificationCenter.adReadyToShow -> {
                logd("adReadyToShow")

                // Ads go only into the real card list, never into placeholder, error or empty
                // screens.
                if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is FeedAdapter) return

                when (args[0] as String) {
                    "native" -> {
                        val adapter =
                            requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as FeedAdapter

                        // The native ad goes right after the last visible item, so it becomes the
                        // next page: last visible 3 puts the ad at 4.
                        val position = mainLayoutManager.findLastVisibleItemPosition()
                        adapter.insertNativeAd(position + 1)
                    }

                    "interstitial" -> {
                        // An interstitial is shown only while the activity reports the feed view
                        // and no filters sheet is open.
                        val isFeedView = activity(context)?.isFeedView() == true

                        if (isFeedView && !isFiltersBottomSheetShow()) {
                            val itemPosition = mainLayoutManager.findLastVisibleItemPosition()

                            // the interstitial is not shown over a native ad card
                            val currentViewType =
                                if (itemPosition != RecyclerView.NO_POSITION)
                                    (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as FeedAdapter).getItemViewType(
                                        itemPosition
                                    )
                                else null

                            // With no visible item the view type is null, which differs from the
                            // native-ad layout, so the interstitial is still shown.
                            if (currentViewType != cool.blaster.R.layout.item_feed_native_ad) {
                                AdController.getInterstitialAd()?.show()
                            }
                        }
                    }
                }
            }

            NotificationCenter.showAd -> {
                val response = args[0] as AdSocketResponse

                // An ad that is already loaded is announced at once under adReadyToShow, with
                // response.type as the key matched there. Otherwise loading starts.
                if (response.isShowInFeed()) {
                    // Responses that are neither native nor interstitial are ignored.
                    when {
                        response.isNativeAd() -> {
                            logd("Show native Ad at Feed")

                            if (AdController.getFeedNativeAd() != null)
                                NotificationCenter.postNotificationUI(
                                    NotificationCenter.adReadyToShow,
                                    response.type
                                )
                            else
                                AdController.loadFeedAd()
                        }

                        response.isInterstitialAd() -> {
                            logd("Show interstitial Ad at Feed")

                            if (AdController.getInterstitialAd() != null)
                                NotificationCenter.postNotificationUI(
                                    NotificationCenter.adReadyToShow,
                                    response.type
                                )
                            else
                                AdController.loadInterstitialAd()
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // On a granted location request, the nearby feed is requested and the list refreshed at
        // once, so the permission placeholder is replaced.
        if (LocationUtil.isOnRequestPermissionsResultSuccessed(requestCode, grantResults)) {
            FeedManager.requestNearbyFeed()
            updateListState()
        }
    }

    /**
     * True only when the cards adapter is shown, the current item is not a native ad, and the
     * user's card is at most one position away from it. Example: current position 5 with the user
     * at 6 gives 1, true; with the user at 8 it gives 3, false.
     */
    fun canShowMatchForUser(userId: Long): Boolean {
        if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter !is FeedAdapter)
            return false

        // Prefers the last fully visible item and falls back to the last partly visible one when
        // none is fully shown.
        val position = mainLayoutManager.findLastCompletelyVisibleItemPosition().let {
            if (it == RecyclerView.NO_POSITION) null else it
        } ?: mainLayoutManager.findLastVisibleItemPosition()

        val adapter = requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as FeedAdapter

        if (adapter.items[position].getItemViewType() == cool.blaster.R.layout.item_feed_native_ad)
            return false

        val userPosition = adapter.indexByUserId(userId)
        val dif = abs(userPosition - position)

        return dif <= 1
    }

    override fun onResume() {
        super.onResume()

        // Returning with the permission placeholder shown while location is now available reloads
        // the nearby feed.
        if (requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter is LocationPermissionAdapter &&
            LocationUtil.isLocationPermissionGranted() && LocationUtil.isLocationEnabled()
        )
            FeedManager.requestNearbyFeed(false)
        else if (!FeedManager.isLoading && FeedManager.cards.isNullOrEmpty() && FeedManager.isCurrentFeedAccessAllowed() &&
            (LocationUtil.isLastLocationValid() || LocationUtil.isLocationPermissionGranted() && LocationUtil.isLocationEnabled())
        ) {
            if (AccountManager.isAuthorized()) {
                if (FeedManager.isFeedCurrentTab())
                    FeedManager.requestFeed()
                else
                    FeedManager.requestNearbyFeed()
            } else FeedManager.requestFeed()
        }

        firstResume()
    }

    /**
     * After the next draw plus 250 ms, resumes the first visible card, but only if the activity
     * reports the feed view; called from updateListState, onResume and each idle scroll stop.
     */
    private fun firstResume() {
        requireView().findViewById<RecyclerListView>(R.id.cardsList)?.runOnDraw {
            postUI({
                activity(context)?.apply {
                    if (isFeedView())
                        findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())
                            ?.onResume("CardsFragment.firstResume")
                }
            }, 250)
        }
    }

    /**
     * Attached to the list in onViewAvailable together with mainLayoutManager.
     */
    private val cardsPageRewindHelper = PageRewindHelper()

    /**
     * Null when the position is not laid out or its view is not a CardEventProvider, such as a
     * native ad.
     */
    private fun findCardProvider(position: Int) =
        mainLayoutManager.findViewByPosition(position) as? CardEventProvider

    private fun findCardViewByPosition(position: Int) =
        mainLayoutManager.findViewByPosition(position) as? CardItemView

    /**
     * Pauses cards while the list moves, resumes the settled card, reports scroll progress and
     * triggers paging.
     */
    private val cardsScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only the real card list is handled; placeholder and error screens are skipped.
            val adapter = recyclerView.adapter as? FeedAdapter ?: return

            // Any scroll-state change cancels a pending nextCard scroll so it cannot fight the
            // user's drag.
            scrollRunnable.cancel()

            adapter.scrollStateChanged(newState)

            // While dragging or settling, two cards can be on screen, so both the first and the
            // last visible one are paused.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                findCardProvider(mainLayoutManager.findFirstVisibleItemPosition())?.also {
                    it.setState(
                        CardEventProvider.Type.PAUSE,
                        "CardsFragment.cardsScrollListener.onScrollStateChanged = $newState"
                    )
                }

                findCardProvider(mainLayoutManager.findLastVisibleItemPosition())?.also {
                    it.setState(
                        CardEventProvider.Type.PAUSE,
                        "CardsFragment.cardsScrollListener.onScrollStateChanged = $newState"
                    )
                }
            } else {
                if (isRewindProcessing) return

                // Uses the first fully visible item so a half-shown card is not resumed;
                // NO_POSITION means the list stopped between cards, and nothing is resumed.
                val firstVisiblePosition =
                    mainLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (firstVisiblePosition == RecyclerView.NO_POSITION) return

                findCardProvider(firstVisiblePosition)?.also {
                    it.setState(
                        CardEventProvider.Type.RESUME,
                        "CardsFragment.cardsScrollListener.onScrollStateChanged = RecyclerView.SCROLL_STATE_IDLE"
                    )
                }

                // On a valid settled position, records it and runs firstResume for the card now in
                // view.
                if (firstVisiblePosition >= 0 && firstVisiblePosition <= adapter.itemCount && previousScrollPosition >= 0) {
                    previousScrollPosition = firstVisiblePosition
                    firstResume()
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val adapter =
                requireView().findViewById<RecyclerListView>(R.id.cardsList).adapter as? FeedAdapter
                    ?: return

            // With fewer than two items there is nothing to page through.
            if (adapter.items.size < 2) {
                return
            }

            val currentPosition = mainLayoutManager.findFirstVisibleItemPosition()
            val view = mainLayoutManager.findViewByPosition(currentPosition)

            if (view is CardFeedView) {
                with(view) {
                    // The fraction of the first card scrolled away: top -300 with height 1200
                    // gives 0.25, passed on with the height.
                    val alpha = Math.abs(top.toFloat() / height)

                    scrollProgress(height.toFloat(), alpha)
                }
            }

            val isBottomPagingEnabled = FeedManager.isBottomPagingEnabled
            val isLoading = FeedManager.isLoading
            // request the next page when few cards are left below the visible one
            val shouldPaging =
                mainLayoutManager.itemCount - mainLayoutManager.findLastVisibleItemPosition() <= 4
            val accessAllowed = FeedManager.isCurrentFeedAccessAllowed()

            // The loading check keeps repeated scroll callbacks from requesting the same page more
            // than once.
            if (isBottomPagingEnabled && !isLoading && shouldPaging && accessAllowed) {
                if (FeedManager.isFeedCurrentTab())
                    FeedManager.requestFeed(true)
                else if (FeedManager.isNearbyCurrentTab())
                    FeedManager.requestNearbyFeed(true)
            }
        }
    }
}
