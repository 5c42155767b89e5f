/*
 * Robolectric tests of live streams, run against the stub server's State. StreamsAppTest offers
 * helpers that seed users and streams under the state lock, open a stream by deep link, find
 * fragments at any depth and read the texts shown. The same helpers act as other users over HTTP
 * with their session cookie. Its Before and After hooks pause frames, then end each test's streams
 * and close its pagers. The test classes drive the UI and poll with waitUntil until the page or
 * the server state shows the result; the moderation and tutorial cases sit in separate classes.
 */
package cool.blaster.streams

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import cool.blaster.ui.stream.base.gifts.store.GiftsStoreBottomSheetDialogFragment
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import cool.blaster.ui.stream.base.share.StreamShareFragment
import cool.blaster.ui.stream.base.viewers.ViewersListBottomSheet
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import androidx.viewpager2.widget.ViewPager2
import cool.blaster.app.StreamsManager
import cool.blaster.ui.stream.StreamViewingPage
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.AppTest
import cool.blaster.R
import cool.blaster.stubserver.State
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.stream.StreamPagerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowChoreographer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import android.Manifest
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.profile.ProfileFragment
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import cool.blaster.ui.stream.base.leaderboard.viewer.LeaderboardViewerPageFragment
import cool.blaster.ui.stream.casting.StreamCastingFragment
import cool.blaster.ui.stream.casting.results.StreamCounterView
import cool.blaster.ui.stream.casting.results.StreamFinishFragment
import cool.blaster.ui.stream.obs.StreamFromObsFragment
import android.os.Looper
import java.time.Duration
import android.widget.Button
import cool.blaster.data.storage.StorageModule
import cool.blaster.shadows.ShadowImagePipelineConfig
import cool.blaster.shadows.ShadowPoolBitmapFactory
import cool.blaster.shadows.ShadowImagePipelineExperiments
import cool.blaster.shadows.ShadowImagePipelineFactory
import cool.blaster.ui.stream.casting.tutorial.StreamCastTutorialFragment
import org.robolectric.annotation.Config

/** Streams tests' shared steps: fresh users and streams, the stream page and its sheets. */
abstract class StreamsAppTest : AppTest() {

    /**
     * Returns the first laid-out row holding a view whose text contains the given text, ignoring
     * case; rows not yet bound are not seen, so callers poll.
     */
    fun RecyclerView.findText(text: String): View? {
        for (i in 0 until childCount) {
            val found = ArrayList<View>()
            getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            if (found.isNotEmpty()) return getChildAt(i)
        }
        return null
    }

    /** The stream page the pager shows now. */
    fun page(): StreamViewingPage? = findFragment<StreamPagerFragment>()?.childFragmentManager?.fragments
        ?.filterIsInstance<StreamViewingPage>()?.firstOrNull { it.isSelected }

    /**
     * Null until a selected page has a view with the streamer name.
     */
    fun streamerName(): String? = page()?.view?.findViewById<TextView>(R.id.streamerName)?.text?.toString()

    /**
     * Opens the stream through the app's deep link, then waits until the selected page both holds
     * that user's stream and has built its controls, so controls() works after it.
     */
    fun openStream(userId: Long) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("blaster://stream/user/$userId")))
        waitUntil("stream of $userId shown") {
            page()?.viewModel?.stream?.value?.user?.id == userId && page()!!.view?.findViewById<View>(R.id.streamControlsView) != null
        }
    }

    /** Any fragment of type T, at any depth. */
    inline fun <reified T : Fragment> deep(): T? = all(activity.supportFragmentManager.fragments).filterIsInstance<T>().firstOrNull()

    /**
     * Recurses only into added fragments, whose child managers are usable; each level's fragments
     * come before their descendants.
     */
    fun all(fs: List<Fragment>): List<Fragment> = fs + fs.filter { it.isAdded }.flatMap { all(it.childFragmentManager.fragments) }

    /**
     * Throws if no page is selected or its view is gone, so call it after openStream.
     */
    fun controls(): View = page()!!.requireView().findViewById(R.id.streamControlsView)

    /** Another signed-in user writes in the stream through the server. */
    fun postAsUser(userId: Long, path: String, form: Map<String, Any>): Int {
        // Logs the user in on the server state directly to get a session token, which is sent as
        // the sid cookie.
        val token = state.login(state.user(userId))
        // Each form value is sent as its toString, so numbers and UUIDs pass as text.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v.toString()) } }.build()
        val req = Request.Builder().url(server.baseUrl() + path).header("Cookie", "sid=$token").post(body).build()
        // Returns only the HTTP status; use closes the response.
        return OkHttpClient().newCall(req).execute().use { it.code }
    }

    /**
     * Streams made by newStreamer, set offline after the test.
     */
    val made = ArrayList<State.Stream>()

    /** Frames come only as the test moves the clock: otherwise each vsync moves it, and a stream page's loading stripes hold the main looper for ever. */
    @Before
    fun framesFollowTheClock() = ShadowChoreographer.setPaused(true)

    /** A fresh signed-up server user (the server outlives each test) with a video card, so casting is open to them. */
    fun newUser(name: String): State.User = synchronized(state) {
        // Signed up with a phone link built from the new id, so each user's number differs.
        state.newUser(name, "female", null, false).also {
            state.link(it, "phone", "+1666" + it.id, "+1666" + it.id, "+1666" + it.id)
            // The card is made from the server's seed media.
            state.addVideoCard(it, State.M + "seed.mp4", State.M + "img1.png", 1f, 0, null, 0, null)
        }
    }

    /** A fresh user who is live now; the stream ends with the test, so other tests see the seeded list. */
    fun newStreamer(name: String): State.Stream = synchronized(state) {
        // The new id comes from the server's shared counter; the stream is registered in
        // state.streams and in made, so endStreams can end it.
        State.Stream().apply { id = state.ids.incrementAndGet(); userId = newUser(name).id; title = "$name live"; state.streams[id] = this; made += this }
    }

    @After
    fun endStreams() {
        // Streams are only marked offline, not removed from the server's map.
        synchronized(state) { made.forEach { it.status = "offline" } }
    }

    /** Robolectric keeps each test's activity: its stream pager is closed, as the user leaves a stream, so no page of it loads later. */
    @After
    fun leaveStreams() {
        // If reading controller throws, as when the app never started, no pager is closed.
        runCatching { controller }.getOrNull()?.let { all(activity.supportFragmentManager.fragments) }
            ?.filterIsInstance<StreamPagerFragment>()?.forEach { it.finish() }
        // Lets the finish calls run before the next test.
        idle()
    }

    /** Texts shown in a fragment's view: list rows show only once the list lays them out. */
    fun texts(f: Fragment?): List<String> =
        f?.view?.let { v -> views(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() } }.orEmpty()

    /** Clicks the nearest clickable view around the one showing `text`. */
    fun clickText(root: View, text: String) = click(views(root).first { it is TextView && it.isShown && it.text.toString() == text }.parentForClick())

    /** Another user opens the stream through the server, which makes them a viewer. */
    fun join(user: State.User, stream: State.Stream) {
        // A GET with the user's session makes the server count them as a viewer; the test fails
        // unless it answers 200.
        val req = Request.Builder().url(server.baseUrl() + "stream/by_user/${stream.userId}").header("Cookie", "sid=" + state.login(user)).build()
        assertEquals(200, OkHttpClient().newCall(req).execute().use { it.code })
    }

    /**
     * Root view of the latest dialog, used for the moderation and report sheets.
     */
    fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The camera's Live tab (as the Live page's "go live" opens it), with a title, then "go live". */
    fun goLive(user: State.User, title: String) {
        // Camera and microphone are granted up front so the Live tab does not stop for permission
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        signIn(user.id)
        startApp()
        // Opens the camera on its Live tab, then waits until the record button is enabled before
        // typing the title.
        activity.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_LIVE))
        waitUntil("live tab") { findFragment<CreateCardFragment>()?.view?.findViewById<View>(R.id.recordButton)?.isEnabled == true }
        val camera = findFragment<CreateCardFragment>()!!.requireView()
        camera.findViewById<EditText>(R.id.streamName).setText(title)
        click(camera.findViewById(R.id.ctaBtn))
    }

    /** The mini profile of the streamer, opened from the stream header. */
    fun openMiniProfile(): View {
        // Tapping the avatar opens the sheet; waiting for a shown follow button keeps callers from
        // acting on a half-built view.
        click(controls().findViewById(R.id.streamerAvatar))
        waitUntil("mini profile") { deep<MiniProfileBottomSheetFragment>()?.view?.findViewById<View>(R.id.followBtn)?.isShown == true }
        return deep<MiniProfileBottomSheetFragment>()!!.requireView()
    }

}

/**
 * Stream cases with one activity per test, mostly against the seeded live streamer 1004 and viewer
 * 1001.
 */
class StreamsTest : StreamsAppTest() {

    @Test
    fun i1_liveTabListsOnlineStreamsAndOpensOne() {
        signIn(1001)
        startApp()
        // Switches the main pager straight to the Live page instead of tapping its tab.
        findFragment<MainFragment>()!!.currentPage = MainPage.LIVE
        val list = activity.findViewById<RecyclerView>(R.id.streamsRecyclerView)
        // Polls, since rows appear only after the feed loads and is laid out.
        waitUntil("stream of Leo listed") { list.findText("Leo") != null }
        list.findText("Leo")!!.performClick()
        waitUntil("Leo's stream open") { streamerName() == "Leo" }
    }

    @Test
    fun i2_deepLinkOpensStreamAndSwipeGoesToNext() {
        signIn(1001)
        val me = state.user(1001)
        val kate = synchronized(state) {
            // A second live stream is added so the feed has two entries and the pager has a next
            // page to move to.
            State.Stream().apply { id = state.ids.incrementAndGet(); userId = 1003; title = "Kate live"; state.streams[id] = this }
        }
        val leo = synchronized(state) { state.liveStream(1004) }
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.LIVE
        // The feed must hold both streams before the deep link, so the pager has the next page.
        waitUntil("list loaded") { StreamsManager.streamFeed.streams.size == 2 }
        openStream(1004)
        // Opening the stream makes the app join it on the server.
        waitUntil("viewer joined on the server") { synchronized(state) { me.id in leo.viewers } }
        waitUntil("streamer header") { streamerName() == "Leo" }
        val pager = findFragment<StreamPagerFragment>()!!.requireView().findViewById<ViewPager2>(R.id.streamViewPager)
        // Moves the pager one page on, as a swipe would.
        pager.currentItem = pager.currentItem + 1
        waitUntil("next stream shown") { page()?.viewModel?.stream?.value?.user?.id == 1003L }
        waitUntil("joined the next stream") { synchronized(state) { me.id in kate.viewers } }
    }

    @Test
    fun i2_followedStreamersPageOutlivesThePromptTimer() {
        val sam = newStreamer("Sam")
        val vera = newUser("Vera")
        // Makes the viewer follow the streamer directly in the server state.
        synchronized(state) { state.follows.getOrPut(vera.id) { LinkedHashSet() }.add(sam.userId) }
        signIn(vera.id)
        startApp()
        openStream(sam.userId)
        // The prompt's 60 s timer fires for a followed streamer; hiding the prompt no longer restarts it without end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // After 61 s of the paused clock the prompt flag ends false, not shown again.
        assertEquals(false, page()!!.viewModel.showFollowUserPrompt.value)
    }

    @Test
    fun i2_viewerSeesTheFinishViewWhenTheStreamEnds() {
        val sam = newStreamer("Sam")
        signIn(1001)
        startApp()
        openStream(sam.userId)
        // The finish is posted only once the viewer is on the server and the socket is open, so
        // the page can learn of the end.
        waitUntil("viewer joined, socket open") { synchronized(state) { 1001L in sam.viewers } && socketOpen() }
        // The streamer ends the stream through the server as a second client.
        assertEquals(200, postAsUser(sam.userId, "stream/finish/${sam.id}", emptyMap()))
        waitUntil("finish view") { texts(page()).contains(activity.getString(R.string.streams_end_for_viewer)) }
    }

    @Test
    fun i3_streamChatSendsAndReceivesMessages() {
        signIn(1001)
        val me = state.user(1001)
        val leo = synchronized(state) { state.liveStream(1004) }
        startApp()
        openStream(1004)
        val c = controls()
        // The placeholder must be tapped first to reveal the input.
        c.findViewById<View>(R.id.messagePlaceholder).performClick()
        idle()
        val input = c.findViewById<EditText>(R.id.messageInput)
        input.setText("hello stream")
        // Sent by the keyboard's send action, not a button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitUntil("message on the server") {
            // Matches both the text and the sender's id in the server's message list.
            synchronized(state) { leo.messages.any { it["text"].asString == "hello stream" && it["user"].asJsonObject["id"].asLong == me.id } }
        }
        // Another seeded user posts with a random id; the message must then appear in the inline
        // list.
        assertEquals(200, postAsUser(1002, "stream/message", mapOf("stream_id" to leo.id, "text" to "hi from Max", "random_id" to UUID.randomUUID())))
        val inline = c.findViewById<RecyclerView>(R.id.inlineMessageRecyclerView)
        waitUntil("received message shown") { inline.findText("hi from Max") != null }
    }

    @Test
    fun i4_holdingLikeSendsLikesThatTheServerCounts() {
        signIn(1001)
        val leo = synchronized(state) { state.liveStream(1004) }
        startApp()
        openStream(1004)
        val like = controls().findViewById<View>(R.id.likeBtn)
        // A press with no release holds the button; the up event is sent only after the server has
        // counted a like.
        like.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        waitUntil("likes counted on the server") { synchronized(state) { leo.likes } > 0 }
        like.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    @Test
    fun i5_giftFromStoreCostsTheSenderCoins() {
        signIn(1001)
        val me = state.user(1001)
        val leo = synchronized(state) { state.liveStream(1004) }
        val coins = synchronized(state) { me.coin }
        startApp()
        openStream(1004)
        controls().findViewById<View>(R.id.giftStoreBtn).performClick()
        // The description shows once a gift is selected; the send button is enabled before the list loads.
        waitUntil("gift store open") { deep<GiftsStoreBottomSheetDialogFragment>()?.view?.findViewById<TextView>(R.id.descriptionText)?.text?.isNotEmpty() == true }
        deep<GiftsStoreBottomSheetDialogFragment>()!!.requireView().findViewById<View>(R.id.sendButtonLayout).performClick()
        // The chosen gift costs the sender 5 coins on the server.
        waitUntil("gift paid on the server") { synchronized(state) { me.coin } == coins - 5 }
        // One gift on the stream, and the streamer holds 5 stars more than 150.
        synchronized(state) { assertEquals(1, leo.gifts); assertEquals(5, state.user(1004).star - 150) }
    }

    @Test
    fun i6_leaderboardListsTopFansOfTheStreamer() {
        signIn(1001)
        val sam = newStreamer("Sam")
        val nina = newUser("Nina")
        // A new user gifts over HTTP before the app starts, so the leaderboard already holds them.
        assertEquals(200, postAsUser(nina.id, "stream/gift", mapOf("stream_id" to sam.id, "gift_id" to 1)))
        startApp()
        openStream(sam.userId)
        click(controls().findViewById(R.id.starsCountText))
        // Fan rows start with the name followed by a comma.
        waitUntil("Nina listed among Sam's fans") { texts(deep<LeaderboardViewerPageFragment>()).any { it.startsWith("Nina,") } }
    }

    @Test
    fun i7_viewersListShowsWhoWatches() {
        val sam = newStreamer("Sam")
        val nina = newUser("Nina")
        // Joins before the app starts, so the server already lists the new user as a viewer.
        join(nina, sam)
        signIn(1001)
        startApp()
        openStream(sam.userId)
        click(controls().findViewById(R.id.viewersCountText))
        waitUntil("Nina and Anna listed") { texts(deep<ViewersListBottomSheet>()).let { t -> t.any { it.startsWith("Nina,") } && t.any { it.startsWith("Anna,") } } }
    }

    @Test
    fun i8_shareSendsTheStreamToAMutualFollower() {
        val vera = newUser("Vera")
        val zoe = newUser("Zoe")
        synchronized(state) {
            // Follows in both directions make the two users mutual followers.
            state.follows.getOrPut(vera.id) { LinkedHashSet() }.add(zoe.id)
            state.follows.getOrPut(zoe.id) { LinkedHashSet() }.add(vera.id)
        }
        signIn(vera.id)
        startApp()
        openStream(1004)
        click(controls().findViewById(R.id.shareBtn))
        waitUntil("Zoe offered") { texts(deep<StreamShareFragment>()).any { it.startsWith("Zoe,") } }
        val share = deep<StreamShareFragment>()!!.requireView()
        // Clicks the row of the offered user by its exact shown text.
        clickText(share, texts(deep<StreamShareFragment>()).first { it.startsWith("Zoe,") })
        click(share.findViewById(R.id.shareButton))
        waitUntil("link in Vera's chat with Zoe") {
            // The shared link ends with the stream's deep path for that streamer.
            synchronized(state) { state.dialog(vera.id, zoe.id, false)?.messages?.any { it["text"].asString.endsWith("stream/user/1004") } == true }
        }
    }

    @Test
    fun i9_goLiveThenFinishShowsTheResults() {
        val rita = newUser("Rita")
        goLive(rita, "Rita's first")
        waitUntil("casting screen") { deep<StreamCastingFragment>()?.view?.findViewById<View>(R.id.streamControlsView) != null }
        val stream = synchronized(state) { state.liveStream(rita.id) }
        // The typed title must reach the server unchanged.
        assertEquals("Rita's first", stream.title)
        // 13 hours live: the results count whole hours, not the hour on a 12-hour dial.
        synchronized(state) { stream.startedAt -= 13 * 3_600_000L }

        // Back on the casting screen asks to end the stream; the dialog's positive button confirms
        // it.
        activity.onBackPressed()
        waitUntil("end dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("results") { deep<StreamFinishFragment>()?.view?.findViewById<View>(R.id.streamDuration)?.isShown == true }
        // Ending from the app sets the server stream offline.
        synchronized(state) { assertEquals("offline", stream.status) }
        assertEquals("13 h", deep<StreamFinishFragment>()!!.requireView().findViewById<StreamCounterView>(R.id.streamDuration).subtitle)
    }

    @Test
    fun i9_bannedUserIsToldUntilWhenInsteadOfGoingLive() {
        // The ban runs an hour from now, counted in seconds as the server's check below compares
        // it.
        val rita = newUser("Rita").apply { banUntil = System.currentTimeMillis() / 1000 + 3600; banReason = 20 }
        goLive(rita, "again")
        // The app shows a notice instead of a stream, and nothing goes live on the server.
        waitUntil("ban notice") { views(activity.window.decorView).any { it is TextView && it.isShown && it.text.startsWith("You can't go live until") } }
        assertNull(state.liveStream(rita.id))
    }

    @Test
    fun i11_obsScreenShowsTheServersLink() {
        signIn(1001)
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        idle()
        click(findFragment<ProfileFragment>()!!.requireView().findViewById(R.id.obsBtn))
        // The screen shows the link the server builds for this user.
        waitUntil("link shown") { texts(deep<StreamFromObsFragment>()).contains("rtmp://127.0.0.1:1935/live/obs-1001") }
    }

    @Test
    fun i12_miniProfileFollowsAndReportsTheStreamer() {
        val sam = newStreamer("Sam")
        val vera = newUser("Vera")
        signIn(vera.id)
        startApp()
        openStream(sam.userId)
        val mini = openMiniProfile()
        // A plain viewer has no moderation button.
        assertFalse(mini.findViewById<View>(R.id.moderationButton).isShown)
        click(mini.findViewById(R.id.followBtn))
        waitUntil("follow on the server") { state.isFollowing(vera.id, sam.userId) }

        // The call to action opens a menu whose complain button leads to the reasons sheet.
        click(mini.findViewById(R.id.ctaBtn))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.complainBtn))
        clickText(sheet(), activity.getString(R.string.report_reason_20))
        waitUntil("report on the server") {
            // The report must carry the reporter, the target and reason 20.
            synchronized(state) { state.reports.any { it["by"].asLong == vera.id && it["user_id"].asLong == sam.userId && it["reason_id"].asInt == 20 } }
        }
    }
}

/** Stream moderation (L4), in a JVM of its own: after the other stream tests in one JVM, a new stream's viewers strip stayed stale. */
class StreamModerationTest : StreamsAppTest() {

    @Test
    fun l4_moderatorBansTheStreamerForAPeriod() {
        val sam = newStreamer("Sam")
        // Made a moderator by its role on the server before signing in.
        val mia = newUser("Mia").apply { role = "moderator" }
        signIn(mia.id)
        startApp()
        openStream(sam.userId)
        click(openMiniProfile().findViewById(R.id.moderationButton))
        clickText(sheet(), activity.getString(R.string.report_reason_20))
        clickText(sheet(), activity.getString(R.string.period_fifteen_minutes_title))
        // The ban ends the stream, whose status becomes banned.
        waitUntil("stream banned on the server") { synchronized(state) { sam.status == "banned" } }
        // The user's ban keeps the chosen reason and ends in the future.
        synchronized(state) { val u = state.user(sam.userId); assertEquals(20L, u.banReason); assertTrue(u.banUntil > System.currentTimeMillis() / 1000) }
    }

    @Test
    fun l4_moderatorMutesAViewerInThisChat() {
        val sam = newStreamer("Sam")
        val nina = newUser("Nina")
        val mia = newUser("Mia").apply { role = "moderator" }
        signIn(mia.id)
        startApp()
        openStream(sam.userId)
        // The viewer joins after the page opens, so they must reach the strip while it is shown.
        join(nina, sam)
        val strip = controls().findViewById<RecyclerView>(R.id.viewersRecyclerView)
        waitUntil("Nina in the viewers strip") {
            // Waits until the viewer's position in the page's list has a bound holder in the
            // strip, which the click needs.
            page()!!.viewModel.viewers.value?.users?.indexOfFirst { it.id == nina.id }?.let { strip.findViewHolderForAdapterPosition(it) } != null
        }
        click(strip.findViewHolderForAdapterPosition(page()!!.viewModel.viewers.value!!.users.indexOfFirst { it.id == nina.id })!!.itemView)
        waitUntil("Nina's mini profile") { texts(deep<MiniProfileBottomSheetFragment>()).any { it.startsWith("Nina,") } }
        click(deep<MiniProfileBottomSheetFragment>()!!.requireView().findViewById(R.id.moderationButton))
        clickText(sheet(), activity.getString(R.string.stream_user_mute_on_this_chat_title))
        clickText(sheet(), activity.getString(R.string.period_one_hour_title))
        waitUntil("mute on the server") { state.reported(sam.userId, nina.id, 1002) }
        // After the mute, the server refuses the viewer's message with 400.
        assertEquals(400, postAsUser(nina.id, "stream/message", mapOf("stream_id" to sam.id, "text" to "hi", "random_id" to UUID.randomUUID())))
    }
}

/** Moderation from the viewers list, apart from StreamModerationTest: its viewers strip can stay stale after another stream test in the same JVM. */
class StreamViewersListModerationTest : StreamsAppTest() {

    @Test
    fun l4_moderatorMutesAViewerFromTheViewersList() {
        val sam = newStreamer("Sam")
        val nina = newUser("Nina")
        join(nina, sam)
        // The moderator is made and signed in at once.
        signIn(newUser("Mia").apply { role = "moderator" }.id)
        startApp()
        openStream(sam.userId)
        click(controls().findViewById(R.id.viewersCountText))
        waitUntil("Nina listed") { texts(deep<ViewersListBottomSheet>()).any { it.startsWith("Nina,") } }
        clickText(deep<ViewersListBottomSheet>()!!.requireView(), texts(deep<ViewersListBottomSheet>()).first { it.startsWith("Nina,") })
        waitUntil("Nina's mini profile") { texts(deep<MiniProfileBottomSheetFragment>()).any { it.startsWith("Nina,") } }
        click(deep<MiniProfileBottomSheetFragment>()!!.requireView().findViewById(R.id.moderationButton))
        clickText(sheet(), activity.getString(R.string.stream_user_mute_on_this_chat_title))
        clickText(sheet(), activity.getString(R.string.period_one_hour_title))
        // The mute is checked on the server with the same arguments as in the chat case.
        waitUntil("mute on the server") { state.reported(sam.userId, nina.id, 1002) }
    }

}

/** A first-time caster's tutorial (I9), in a JVM of its own: its slides load through Fresco on the host (FrescoOnHost.kt). */
@Config(shadows = [ShadowPoolBitmapFactory::class, ShadowImagePipelineConfig::class, ShadowImagePipelineExperiments::class, ShadowImagePipelineFactory::class], instrumentedPackages = ["com.facebook.imagepipeline.core"])
class StreamCastTutorialTest : StreamsAppTest() {

    @Test
    fun i9_firstTimeCasterGoesThroughTheTutorialThenLive() {
        val rita = newUser("Rita")
        StorageModule.isStreamTutorialSeen.value = false // as the app leaves it for a user who signed up in it
        goLive(rita, "Rita's first")
        waitUntil("tutorial slides loaded") { deep<StreamCastTutorialFragment>()?.view?.findViewById<View>(R.id.nextButton)?.isShown == true }
        val next = deep<StreamCastTutorialFragment>()!!.requireView().findViewById<Button>(R.id.nextButton)
        // Three taps of next go through the slides and close the tutorial.
        repeat(3) { click(next) }
        waitUntil("tutorial closed") { deep<StreamCastTutorialFragment>() == null }
        // The call to action is tapped again after the tutorial to go live.
        click(findFragment<CreateCardFragment>()!!.requireView().findViewById(R.id.ctaBtn))
        waitUntil("live on the server") { synchronized(state) { state.liveStream(rita.id) } != null }
    }
}
