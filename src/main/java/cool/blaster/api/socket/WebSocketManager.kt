/*
 * Keeps one shared OkHttp WebSocket to the API socket server and sends typing and stream-like
 * events over it as JSON strings. The socket field is the shared state: start opens it only when
 * it is null, and close and reconnect set it back to null. A coroutine started at first use calls
 * reconnect on each distinct token change. Screen visibility opens the socket, and closes it on
 * hide unless isKeepConnect is set. Both send methods open the socket first if there is none.
 */
package cool.blaster.api.socket

import android.util.Log

import cool.blaster.api.API
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.postUI

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.WebSocket

object WebSocketManager {

    /**
     * WebSocket close code 1000 means normal closure, and it is used for both the reconnect and
     * the plain close.
     */
    private const val normalClosureStatus = 1000

    private val tokenStorage: Storage<String> by lazy(StorageModule::tokenStorage)

    /**
     * When true, the socket stays open when the screen is hidden.
     */
    var isKeepConnect = false
    private var socket: WebSocket? = null
    /**
     * The builder is reused, so each build gives a new request to the same socket URL.
     */
    private val requestBuilder = Request.Builder().url(API.socketUrl)
    val socketListener = EchoWebSocketListener()

    /**
     * distinctUntilChanged means that storing the same token again does not reconnect, while each
     * new value does.
     */
    init {
        GlobalScope.launch {
            tokenStorage.changesNotNull()
                .distinctUntilChanged()
                .collect {
                    reconnect()
                }
        }
    }

    /**
     * With an open socket it closes it, nulls it, and calls itself again, so the second pass
     * always takes the null branch and posts start to the UI thread.
     */
    @Synchronized
    fun reconnect() {
        if (socket == null) {
            postUI(::start)
            return
        }

        // runCatching swallows an exception from close, so the socket is nulled even if closing
        // throws.
        socket?.runCatching { close(normalClosureStatus, "reconnect") }
        socket = null
        reconnect()
    }

    @Synchronized
    internal fun start() {
        runCatching {
            // This return leaves start itself, so a second call never opens a second socket.
            if (socket != null) return
            runCatching {
                socket = API.apiOkHttpClient.newWebSocket(requestBuilder.build(), socketListener)
                logd("Socket has been opened")
            }.onFailure { err ->
                Log.e("EchoWebSocketListener", "start:", err)
                loge("Can't open socket connection. Reason: invalid socket server url 1", err)
            }
        }
    }

    @Synchronized
    private fun close() {
        // OkHttp's close returns false when a close was already started or the socket is gone, and
        // the field is nulled in both cases.
        socket?.let {
            if (it.close(normalClosureStatus, "All is ok")) {
                logd("Socket has been closed")
            } else {
                loge("Failed to close socket")
            }
            socket = null
        }
    }

    fun onScreenVisibleStateChanged(isVisible: Boolean) {
        if (isVisible) {
            start()
        } else if (!isKeepConnect) {
            close()
        }
    }

    fun sendTyping(userId: Long) {

        if (userId <= 0) {
            loge("Can't send typing. Reason: User id equals $userId")
            return
        }

        logd("Typing has been sent to user: $userId")
        // start assigns the socket before it returns, so the send below uses the socket it just
        // created; with userId 42 the text is {"name":"message.typing","data":{"user_id":42}}.
        if (socket == null) {
            start()
        }
        socket?.send(
            "{" +
            "\"name\":\"message.typing\"," +
            "\"data\":{" +
            "\"user_id\":$userId" +
            "}" +
            "}"
        )
    }

    /**
     * Unlike sendTyping, the stream id is not checked, and emoji is put between quotes as given.
     */
    fun sendStreamLike(streamId: Long, emoji: String) {
        logd("Stream like has been sent. Stream id: $streamId; Emoji: $emoji")
        if (socket == null) {
            start()
        }
        socket?.send(
            "{" +
            "\"name\":\"stream.like.new\"," +
            "\"data\":{" +
            "\"stream_id\":$streamId, \"emoji\":\"$emoji\"" +
            "}" +
            "}"
        )
    }
}
