package cool.blaster.feed

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.AppTest
import cool.blaster.R
import com.facebook.ads.NativeAd
import cool.blaster.ads.AdController
import cool.blaster.ads.NativeAdHolder
import cool.blaster.api.data.Gender
import cool.blaster.app.AccountManager
import cool.blaster.stubserver.State
import cool.blaster.ui.adapter.cards.viewholders.BaseCardViewHolder
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.feed.FeedAdapter
import cool.blaster.ui.feed.FeedFragment
import cool.blaster.ui.feed.FeedListItem
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.feed.filters.FeedFiltersBottomSheetFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.profile.ProfileFragment
import cool.blaster.ui.subscription.HyperBlasterDialog
import cool.blaster.ui.widget.GenderPickerView
import cool.blaster.ui.widget.bottom_sheet.CardRejectedBottomSheet
import cool.blaster.ui.widget.cards.CardItemView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FeedTest : AppTest() {

    @After
    fun backToFeedTab() {
        FeedManager.currentTab = FeedManager.TAB_FEED
    }

    /** A signed-in server user with one photo card; the app holds its session as after a login. */
    private fun signIn(): State.User {
        val u = synchronized(state) {
            state.newUser("Viewer", "male", null, false).also {
                state.link(it, "phone", "+1555888" + it.id, "+1555888" + it.id, "+1555888" + it.id)
                state.addPhotoCard(it, State.M + "img5.png", 0, "me", 0, null)
            }
        }
        signIn(u.id)
        return u
    }

    /** The device grants location and has a GPS fix; the app opens on the nearby tab. */
    private fun onNearbyTabWithLocation() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 })
        FeedManager.currentTab = FeedManager.TAB_NEARBY
    }

    /** Starts the app and taps the Feed tab. */
    private fun openFeedTab() {
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.FEED
        idle()
    }

    private fun cardsList() = findFragment<FeedFragment>()!!.requireView().findViewById<RecyclerView>(R.id.cardsList)

    private fun shownUserIds(): List<Long> {
        waitUntil("feed cards") { (cardsList().adapter as? FeedAdapter)?.items?.isNotEmpty() == true }
        return (cardsList().adapter as FeedAdapter).items.filterIsInstance<FeedListItem.User>().map { it.user.id }
    }

    private fun cardView(position: Int): CardItemView {
        waitUntil("card view $position") { cardsList().layoutManager!!.findViewByPosition(position) is CardItemView }
        return cardsList().layoutManager!!.findViewByPosition(position) as CardItemView
    }

    /** A tap: the app's shared click lock (static, so left over from an earlier test's clock) is released first. */
    private fun tap(view: View) {
        unlockClicks()
        view.performClick()
        idle()
    }

    /** Clicks the row of the latest bottom sheet whose title is `text`. */
    private fun clickSheetItem(text: String) = tap(clickableWithText(ShadowDialog.getLatestDialog().window!!.decorView, text))

    /** B1: the Feed tab shows the server's recommended users as cards and reports the shown card as seen. */
    @Test
    fun feedShowsServerCardsAndReportsSeen() {
        val seenBefore = synchronized(state) { state.seen.size }
        openFeedTab()
        assertTrue(shownUserIds().containsAll(listOf(1001L, 1002L, 1003L, 1004L)))
        waitUntil("seen report") { synchronized(state) { state.seen.size > seenBefore } }
    }

    /** B2: the nearby tab, with a device location, loads `feed`; the filters sheet narrows it to women. */
    @Test
    fun nearbyFeedWithGenderFilter() {
        signIn()
        onNearbyTabWithLocation()
        openFeedTab()
        assertTrue(shownUserIds().containsAll(listOf(1001L, 1002L, 1003L, 1004L)))
        // The first visit to the nearby tab opens the filters sheet by itself.
        val sheet = { findFragment<FeedFragment>()!!.childFragmentManager.fragments.filterIsInstance<FeedFiltersBottomSheetFragment>().firstOrNull() }
        waitUntil("filters sheet") { sheet()?.view != null }
        val picker = sheet()!!.requireView().findViewById<GenderPickerView>(R.id.genderPicker)
        tap(picker.getCardByTag(Gender.MALE)!!)
        waitUntil("female-only feed") {
            val ids = (cardsList().adapter as? FeedAdapter)?.items?.filterIsInstance<FeedListItem.User>()?.map { it.user.id }
            ids != null && 1003L in ids && ids.all { synchronized(state) { state.user(it).gender == "female" } }
        }
    }

    /** B2: a nearby filter that matches nobody (ages 18-19) shows the empty feed, whose button resets the filters. */
    @Test
    fun nearbyFilterMatchingNobodyShowsEmptyFeed() {
        signIn()
        onNearbyTabWithLocation()
        openFeedTab()
        shownUserIds()
        FeedManager.applyFiltersIfChanged(ageRange = 18..19) // as the filters sheet applies a new age range
        val reset = { cardsList().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.feedSettings) }
        waitUntil("empty feed") { reset() != null }
        tap(reset()!!)
        assertTrue(shownUserIds().containsAll(listOf(1001L, 1002L, 1003L, 1004L)))
    }

    /** B3: like, unlike, then skip (scrolling past) change the server's likes and emotions. */
    @Test
    fun likeUnlikeAndSkipCard() {
        val me = signIn()
        openFeedTab()
        shownUserIds()
        val view = cardView(0)
        val cardId = view.getCurrentCard()!!.currentCard.id
        val like = view.findViewById<View>(R.id.likeBtn)
        tap(like)
        waitUntil("like on server") { synchronized(state) { state.likes.contains("${me.id}:$cardId") } }
        tap(like)
        waitUntil("unlike on server") { synchronized(state) { !state.likes.contains("${me.id}:$cardId") } }
        cardsList().scrollToPosition(3)
        idle()
        waitUntil("skip on server") { synchronized(state) { state.emotions["${me.id}:$cardId"] == "dislike" } }
    }

    /** B5: the card footer follows the author (leaving whether the author follows you as it was), unfollows after confirmation, and opens the chat. */
    @Test
    fun followUnfollowAndMessageFromFooter() {
        val me = signIn()
        openFeedTab()
        val author = shownUserIds()[0]
        val view = cardView(0)
        tap(view.findViewById<View>(R.id.followBtn))
        waitUntil("follow on server") { state.isFollowing(me.id, author) }
        assertFalse("the author still does not follow me", view.user!!.isFollowingYou)
        tap(view.findViewById<View>(R.id.followBtn))
        idle()
        tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.unsubscribeButton))
        waitUntil("unfollow on server") { !state.isFollowing(me.id, author) }
        tap(view.findViewById<View>(R.id.sendMsgBtn))
        waitUntil("chat opened") { findFragment<ChatFragment>() != null }
    }

    /** B6: the card actions sheet blocks another card's author and removes the user's own card. */
    @Test
    fun cardActionsBlockAuthorAndRemoveOwnCard() {
        val me = signIn()
        openFeedTab()
        shownUserIds()
        val other = cardView(0)
        activity.showCardActionsDialog(other.getCurrentCard()!!.currentCard, other.user!!.id)
        idle()
        clickSheetItem(activity.getString(R.string.actions_block))
        confirmAlert()
        waitUntil("block on server") { state.reported(me.id, other.user!!.id, 1000) }

        val own = AccountManager.userCards.first()
        activity.showCardActionsDialog(own, me.id)
        idle()
        clickSheetItem(activity.getString(R.string.actions_remove_card))
        confirmAlert()
        waitUntil("card removed on server") { synchronized(state) { state.card(own.id) == null } }
    }

    /** A finger drag over the list by `dy` pixels (negative: up, to the next card). */
    private fun drag(list: RecyclerView, dy: Float) {
        val x = list.width / 2f
        val y0 = list.height / 2f - dy / 2
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
        for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, y0 + dy, 0))
        idle()
    }

    /** B4: on the nearby tab, dragging back to the previous card asks for a rewind; unpaid and without coins, the HyperBlaster offer opens. */
    @Test
    fun rewindWithoutPremiumOrCoinsOffersHyperBlaster() {
        val me = signIn()
        synchronized(state) { me.coin = 0 }
        onNearbyTabWithLocation()
        openFeedTab()
        shownUserIds()
        val list = cardsList()
        val first = { (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() }
        drag(list, -list.height * 0.8f)
        waitUntil("next card") { first() == 1 && list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        drag(list, list.height * 0.9f)
        waitUntil("HyperBlaster dialog") { ShadowDialog.getLatestDialog()?.let { it is HyperBlasterDialog && it.isShowing } == true }
    }

    /** B8: a moderator's rejection (feed/set_quality) reaches the app by socket: the own card is hidden with a notice; in the profile it opens the rejected-card sheet, whose remove deletes it. */
    @Test
    fun rejectedCardIsHiddenAndRemovedFromSheet() {
        val me = signIn()
        val card = AccountManager.userCards.first()
        startApp()
        waitUntil("socket open") { socketOpen() }
        val mod = synchronized(state) { state.newUser("Mod", "male", null, false).also { it.role = "moderator" } }
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "feed/set_quality")
            .header("Cookie", "sid=" + state.login(mod))
            .post("""{"target_user_id":"${me.id}","card_id":"${card.id}","quality":-100,"reason_id":1}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().close()
        waitUntil("hidden-card notice") { views(activity.window.decorView).any { it is TextView && it.text == activity.getString(R.string.rejected_1) } }
        assertTrue(AccountManager.userCards.first { it.id == card.id }.hide)

        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        val cards = { findFragment<ProfileFragment>()!!.requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView) }
        val shown = { views(cards()).firstOrNull { (cards().findContainingViewHolder(it) as? BaseCardViewHolder)?.card?.let { c -> c.id == card.id && c.hide } == true } }
        waitUntil("hidden card in profile") { shown() != null }
        click(shown()!!)
        val sheet = ShadowDialog.getLatestDialog() as CardRejectedBottomSheet
        click(sheet.findViewById<View>(R.id.deleteCardBtn)!!)
        waitUntil("card removed on server") { synchronized(state) { state.card(card.id) == null } }
    }

    /** B7: with an ad loaded, the server's `advertising.show` puts a native ad slot after the visible card; its "remove ads" opens HyperBlaster on the ads page, and leaving it reports it seen. */
    @Test
    fun nativeAdBetweenCards() {
        val me = signIn()
        openFeedTab()
        shownUserIds()
        waitUntil("socket open") { socketOpen() }
        // The ad SDK can't load here (no network): an ad it loaded earlier stands in the queue.
        AdController.addAdToQueue(NativeAd(activity, "feed"))
        synchronized(state) { state.adEvery = 1 }
        try {
            cardsList().scrollToPosition(1)
            waitUntil("ad slot", 30_000) { (cardsList().adapter as FeedAdapter).items.any { it is FeedListItem.NativeAd } }
        } finally {
            synchronized(state) { state.adEvery = 10 }
        }
        val slot = (cardsList().adapter as FeedAdapter).items.indexOfFirst { it is FeedListItem.NativeAd }
        cardsList().scrollToPosition(slot)
        waitUntil("ad shown") { cardsList().findViewHolderForAdapterPosition(slot) is NativeAdHolder }
        click(cardsList().findViewHolderForAdapterPosition(slot)!!.itemView.findViewById(R.id.disableAdsBtn))
        waitUntil("HyperBlaster dialog") { ShadowDialog.getLatestDialog()?.let { it is HyperBlasterDialog && it.isShowing } == true }
        val dialog = ShadowDialog.getLatestDialog() as HyperBlasterDialog
        assertTrue(dialog.getItems()[0].title == R.string.subscription_ads)
        dialog.dismiss()
        cardsList().scrollToPosition(0)
        waitUntil("ad seen on server") { synchronized(state) { state.log.any { it["path"].asString.endsWith("advertising/seen") && it["user_id"].asLong == me.id } } }
    }
}
