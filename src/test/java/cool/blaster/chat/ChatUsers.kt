package cool.blaster.chat

import cool.blaster.AppTest
import cool.blaster.app.AccountManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Signs in a seed user (ids 1001..1004) through the app's phone login, as the code screen does. */
fun AppTest.signIn(userId: Long) {
    // Singletons outlive a test: the previous test's user signs out first, as the app does.
    if (AccountManager.isAuthorized()) {
        AccountManager.logout()
        // The app then makes a new guest in the background.
        waitUntil("guest after logout") { AccountManager.userOrNull != null && !AccountManager.isAuthorized() }
    }
    val phone = "+1555000000${userId - 1000}"
    synchronized(state) {
        state.phoneHashes["hash$userId"] = phone
        state.phoneCodes[phone] = "123456"
    }
    runBlocking {
        AccountManager.loginOrConnectPhoneAndGetIsSignUpRequired("hash$userId", "123456").first()
        AccountManager.loadUser().first()
    }
}

private fun AppTest.cookie(userId: Long) = "sid=" + synchronized(state) { state.login(state.user(userId)) }

/** Another (seed) user sends a chat message through the server's own route. */
fun AppTest.sendAs(from: Long, to: Long, text: String) {
    OkHttpClient().newCall(Request.Builder().url(AppTest.server.baseUrl() + "message/dialog_or_message")
        .header("Cookie", cookie(from))
        .post(FormBody.Builder().add("user_id", "$to").add("text", text).build()).build()).execute().close()
}

/** Opens the socket of another (seed) user; the received frames collect in `received`. */
fun AppTest.socketOf(userId: Long, received: MutableList<String>): WebSocket =
    OkHttpClient().newWebSocket(Request.Builder().url(AppTest.server.socketUrl()).header("Cookie", cookie(userId)).build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(received) { received.add(text) }
            }
        })

/** A finger tap on a list row, as RecyclerListView's gesture detector sees it. */
fun AppTest.tap(list: android.view.View, row: android.view.View) {
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val t = android.os.SystemClock.uptimeMillis()
    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    idle()
}

