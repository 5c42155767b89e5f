package cool.blaster.chat

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cool.blaster.AppTest
import cool.blaster.R
import cool.blaster.api.data.MessageData
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.dialogs.DialogsFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.widget.CardMessageInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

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

    private fun shownTexts(recycler: RecyclerView): List<String?> {
        return (0 until recycler.childCount).mapNotNull {
            recycler.getChildAt(it).findViewById<TextView>(R.id.message)?.text?.toString()
        }
    }
}
