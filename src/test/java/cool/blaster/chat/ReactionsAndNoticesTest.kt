package cool.blaster.chat

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import cool.blaster.AppTest
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.push.MyFcmListenerService
import cool.blaster.stubserver.State
import cool.blaster.ui.feed.FeedAdapter
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.match.MatchFragment
import cool.blaster.ui.notification.NotificationCenterFragment
import cool.blaster.ui.notification.item.NotificationFollowViewHolder
import cool.blaster.ui.profile.ProfileFragment
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.reactions.FeedReactionsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.InAppNotificationView.NotificationType
import cool.blaster.ui.widget.bottom_sheet.ReactionsToMeTrialBottomSheet
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

class ReactionsAndNoticesTest : AppTest() {

    /**
     * Frames come only as the test moves the clock: otherwise each frame's vsync moves it, and the stream page that
     * an earlier test here opened (still hearing the app-wide notifications) keeps its loading stripes redrawing,
     * which holds the main looper for ever.
     */
    @Before
    fun framesFollowTheClock() = ShadowChoreographer.setPaused(true)

    /** A fresh signed-up server user (the server outlives each test) with one photo card; returns the user and the card id. */
    private fun newUserWithCard(name: String): Pair<State.User, Long> = synchronized(state) {
        val u = state.newUser(name, "female", "1998-01-01", false)
        state.link(u, "phone", "+1555" + u.id, "+1555" + u.id, "+1555" + u.id)
        u to state.addPhotoCard(u, State.M + "img0.png", 0, null, 0, null)["id"].asLong
    }

    private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(MyFcmListenerService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /** D1: the push "reactions_to_me" opens who reacted to me; the trial on offer is shown, taken on the server, and the reactor's cards show. */
    @Test
    fun reactionsPushOpensListWithPremiumTrial() {
        val (me, card) = newUserWithCard("Nina")
        synchronized(state) {
            me.potentialPremium = 3 * 24 * 3600
            state.likes.add("1002:$card")
        }
        signIn(me.id)
        startApp()
        controller.pause().stop()
        push("type" to "reaction.new", "action" to "reactions_to_me", "text" to "Max reacted to your card")
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil("system notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        controller.start().resume()
        controller.newIntent(shadowOf(shadowOf(manager).allNotifications[0].contentIntent).savedIntent)

        waitUntil("trial sheet") { ShadowDialog.getLatestDialog() is ReactionsToMeTrialBottomSheet }
        waitUntil("trial on the server") { synchronized(state) { me.premiumUntil != null } }
        waitUntil("Max's cards") {
            val list = findFragment<FeedReactionsFragment>()?.view?.let { views(it) }?.filterIsInstance<RecyclerView>()?.firstOrNull()
            ((list?.adapter as? FeedAdapter)?.indexByUserId(1002) ?: -1) >= 0
        }
        assertTrue(AccountManager.isPremiumActivated)
    }

    /** D1: paging the reactions of a premium user asks at the number of users shown, so every fan comes. */
    @Test
    fun reactionsPagingBringsEveryFan() {
        val (me, card) = newUserWithCard("Lena")
        val fans = (1..20).map { newUserWithCard("Fan%02d".format(it)).first }
        synchronized(state) {
            me.premiumUntil = System.currentTimeMillis() / 1000 + 86400
            fans.forEach { state.likes.add("${it.id}:$card") }
        }
        signIn(me.id)
        startApp()
        activity.addFragment(FeedReactionsFragment.newInstance(0))
        waitUntil("every fan", 30_000) {
            val list = findFragment<FeedReactionsFragment>()?.view?.let { views(it) }?.filterIsInstance<RecyclerView>()?.firstOrNull()
            list?.scrollBy(0, list.height)
            val adapter = list?.adapter as? FeedAdapter
            adapter != null && fans.all { adapter.indexByUserId(it.id) >= 0 }
        }
    }

    /** D2: a mutual like makes a match: the server's match.new over the socket opens the match screen with short icebreakers. */
    @Test
    fun mutualLikeOpensMatchWithIcebreakers() {
        val (me, card) = newUserWithCard("Olga")
        synchronized(state) { state.likes.add("${me.id}:${state.user(1002).cards[0]["id"].asLong}") }
        signIn(me.id)
        startApp()
        waitUntil("socket") { socketOpen() }
        val maxCookie = "sid=" + synchronized(state) { state.login(state.user(1002)) }
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "feed/like").header("Cookie", maxCookie)
            .post(FormBody.Builder().add("card_id", "$card").build()).build()).execute().close()

        waitUntil("icebreakers on the match screen") {
            findFragment<MatchFragment>()?.view?.findViewById<RecyclerView>(R.id.icebreakersRecyclerView)?.adapter?.itemCount == 2
        }
        val match = findFragment<MatchFragment>()!!.requireView()
        assertTrue(match.findViewById<TextView>(R.id.descriptionText).text.contains("Max"))
        match.findViewById<EditText>(R.id.messageInput).setText("Hi Max")
        click(match.findViewById(R.id.createDialogBtn))
        waitUntil("message to Max on the server") {
            synchronized(state) { state.dialog(me.id, 1002, false)?.messages?.any { it["text"].asString == "Hi Max" } == true }
        }
        waitUntil("match screen closed") { findFragment<MatchFragment>() == null }
    }

    /** F1: Profile's badge opens the notification centre; the item seen is marked on the server; its user opens their cards. */
    @Test
    fun notificationCentreMarksSeenAndOpensUser() {
        val (me, _) = newUserWithCard("Vera")
        val notice = synchronized(state) { state.notice(me.id, 1002, "subscribe", 0) }
        signIn(me.id)
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        lateinit var badge: View
        waitUntil("unseen badge") {
            badge = findFragment<ProfileFragment>()!!.requireView().findViewById(R.id.notificationView)
            badge.visibility == View.VISIBLE
        }
        click(badge)
        lateinit var row: NotificationFollowViewHolder
        waitUntil("follow item") {
            val list = findFragment<NotificationCenterFragment>()?.view?.findViewById<RecyclerView>(R.id.notificationRecyclerView)
            (list?.findViewHolderForAdapterPosition(0) as? NotificationFollowViewHolder)?.also { row = it } != null
        }
        waitUntil("marked seen") { synchronized(state) { notice.seen } }
        click(row.avatarView)
        waitUntil("Max's cards") { findFragment<OwnCardsFragment>() != null }
    }

    /** F3: a stream start pushed while the app is on screen shows the in-app banner; a tap opens that stream. */
    @Test
    fun streamStartPushShowsBannerThatOpensStream() {
        signIn(1001)
        startApp()
        val stream = synchronized(state) { state.streamJson(state.liveStream(1004), state.user(1001), "") }
        push("type" to "stream.start", "title" to "Leo is live", "text" to "Evening chat",
            "pic" to server.baseUrl() + "media/img3.png", "stream" to stream.toString())
        waitUntil("banner") { activity.inAppNotification.type == NotificationType.IN_APP }
        click(activity.inAppNotification)
        waitUntil("stream open") { findFragment<StreamPagerFragment>() != null }
    }
}
