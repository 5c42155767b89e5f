package cool.blaster.chat

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cool.blaster.AppTest
import cool.blaster.R
import cool.blaster.api.data.MessageData
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakersAdapter
import cool.blaster.ui.dialogs.DialogsFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.widget.AvatarView
import cool.blaster.ui.widget.CardMessageInputLayout
import cool.blaster.ui.widget.drawable.RingDrawable
import cool.blaster.util.TimeUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ChatTest : AppTest() {

    /** E1: the Chat tab lists the signed-in user's dialogs with their unread counts; a row opens the chat. */
    @Test
    fun chatTabListsDialogsWithUnreadCounts() {
        synchronized(state) {
            val d = state.dialog(1002, 1001, true)
            state.addMessage(d, 1002, "message", "Hello Anna", null)
            state.addMessage(d, 1002, "message", "Are you there?", null)
        }
        signIn(1001)
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.CHAT
        lateinit var list: RecyclerView
        waitUntil("dialog row") {
            list = findFragment<DialogsFragment>()!!.requireView().findViewById(R.id.dialogsRecycler)
            list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.nameText)?.text == "Max"
        }
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Are you there?", row.findViewById<TextView>(R.id.messageText).text.toString())
        assertEquals("2", row.findViewById<TextView>(R.id.unreadCountText).text.toString())

        tapRow(list, 1)
        waitUntil("chat with Max") { findFragment<ChatFragment>()?.userId == 1002L }
    }

    /** E1: at the top of the Chat tab's list a pull starts the refresh. */
    @Test
    fun chatTabPullStartsRefresh() {
        synchronized(state) { state.addMessage(state.dialog(1002, 1003, true), 1002, "message", "Hi Kate", null) }
        signIn(1003)
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.CHAT
        val list = { findFragment<DialogsFragment>()!!.requireView().findViewById<RecyclerView>(R.id.dialogsRecycler) }
        waitUntil("dialog rows") { list().findViewHolderForAdapterPosition(1) != null }
        val pull = list().parent as SwipeRefreshLayout
        val x = pull.width / 2f
        val t = SystemClock.uptimeMillis()
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20f, 0))
        for (i in 1..10) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 20f + i * 40, 0))
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, 420f, 0))
        // The spinner's end (when the list reloads) is a view callback that Robolectric's animations never make.
        assertTrue(pull.isRefreshing)
    }

    /** E2: sending lands on the server and in the chat; the peer's reply arrives over the socket, typing both ways. */
    @Test
    fun chatSendsAndReceivesMessages() {
        signIn(1003)
        startApp()
        activity.addFragment(ChatFragment.newInstance(1004))
        waitUntil("chat open") { findFragment<ChatFragment>()?.view != null }
        val chat = findFragment<ChatFragment>()!!
        val input = chat.requireView().findViewById<CardMessageInputLayout>(R.id.emojiInput)
        val peerFrames = ArrayList<String>()
        val peer = socketOf(1004, peerFrames)

        input.messageInput.setText("Hi Leo")
        input.sendBtn.performClick()
        waitUntil("message on the server") {
            synchronized(state) { state.dialog(1003, 1004, false)?.messages?.any { it["text"].asString == "Hi Leo" } == true }
        }
        val recycler = chat.requireView().findViewById<RecyclerView>(R.id.recycler)
        waitUntil("sent message shown") { shownTexts(recycler).contains("Hi Leo") }
        waitUntil("peer told of typing") { synchronized(peerFrames) { peerFrames.any { "message.typing" in it } } }

        peer.send("{\"name\":\"message.typing\",\"data\":{\"user_id\":1003}}")
        val typing = chat.requireView().findViewById<TextView>(R.id.typing)
        waitUntil("typing shown") { typing.visibility == android.view.View.VISIBLE }

        sendAs(1004, 1003, "Hello Kate")
        waitUntil("reply shown") { shownTexts(recycler).contains("Hello Kate") }
        peer.close(1000, null)
    }

    /** E2: a message's time names its own day: one from this day a year ago keeps its year, and days follow the user's zone. */
    @Test
    fun messageTimesNameTheirDay() {
        val now = Calendar.getInstance()
        val yearAgo = (now.clone() as Calendar).apply { add(Calendar.YEAR, -1); set(Calendar.DAY_OF_YEAR, now[Calendar.DAY_OF_YEAR]) }
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(yearAgo.time)
        assertTrue(TimeUtil.getMessagesParsedDate(yearAgo.timeInMillis).contains(yearAgo[Calendar.YEAR].toString()))
        assertTrue(TimeUtil.getMessagesParsedDate(RuntimeEnvironment.getApplication(), stamp).contains(yearAgo[Calendar.YEAR].toString()))

        // Near midnight the local day and GMT's differ; a zone is taken where they differ now.
        val zone = TimeZone.getDefault()
        val lateInGmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"))[Calendar.HOUR_OF_DAY] >= 10
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(if (lateInGmt) "GMT+14:00" else "GMT-12:00"))
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            if (lateInGmt) {
                val lastNight = TimeUtil.getMessagesParsedDate(midnight - 60_000)
                assertTrue(lastNight, !lastNight.startsWith("Today") && lastNight.endsWith("23:59"))
            } else {
                assertEquals("Today at 00:01", TimeUtil.getMessagesParsedDate(midnight + 60_000))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** An avatar's ring shows the layout's not-seen colours for unseen cards and its seen colour once all are seen. */
    @Test
    fun avatarRingTakesTheLayoutsCardColours() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.userCardsNotSeenColors, "#ff0000,#ff8800")
            .addAttribute(R.attr.userCardsSeenColor, "#888888")
            .build()
        val avatar = AvatarView(RuntimeEnvironment.getApplication(), attrs)
        val ring = { avatar.findViewById<View>(R.id.avatarBackgroundView).background as RingDrawable }
        avatar.bind(hasCards = true, unseenCards = true, isStreamOnline = false)
        // The ring repeats its first colour at the end.
        assertArrayEquals(intArrayOf(Color.parseColor("#ff0000"), Color.parseColor("#ff8800"), Color.parseColor("#ff0000")), ring().firstBorderColors)
        avatar.bind(hasCards = true, unseenCards = false, isStreamOnline = false)
        assertArrayEquals(intArrayOf(Color.parseColor("#888888"), Color.parseColor("#888888")), ring().firstBorderColors)
    }

    /** E2: icebreaker suggestions fill their page as far as they fit; the one that overflows leaves the list, and a refilled page shows every row. */
    @Test
    fun icebreakersFillTheirPageAsFarAsTheyFit() {
        startApp()
        // As a suggestions page holds them: a list of wrapped height in a page of fixed height.
        val page = FrameLayout(activity)
        activity.addContentView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); itemAnimator = null }
        page.addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val adapter = MessageIcebreakersAdapter {}
        list.adapter = adapter
        val items = List(30) { MessageIcebreakerListItem("Icebreaker $it") }
        repeat(2) {
            var shown = -1
            adapter.setItems(items, { count -> shown = count }, {})
            waitUntil("rows fitted") { shown >= 0 }
            idle()
            assertTrue(shown in 1 until items.size)
            assertEquals(shown, list.childCount)
            assertTrue((0 until list.childCount).all { list.getChildAt(it).visibility == View.VISIBLE })
        }
    }

    private fun shownTexts(recycler: RecyclerView): List<String?> {
        return (0 until recycler.childCount).mapNotNull {
            recycler.getChildAt(it).findViewById<TextView>(R.id.message)?.text?.toString()
        }
    }
}
