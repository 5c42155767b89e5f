package cool.blaster.chat

import cool.blaster.AppTest
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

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
