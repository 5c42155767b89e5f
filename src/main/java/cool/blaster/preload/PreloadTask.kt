/*
 * Warms the video cache by streaming up to PRELOAD_LENGTH bytes of a URL through the caching proxy
 * and then closing the connection. The caller must set rawUrl and cacheServer before calling
 * executeOn, which submits the task unless it is already marked executed. Calling cancel on a
 * submitted task sets a flag that stops the read loop early.
 */
package cool.blaster.preload

import com.danikula.videocache.HttpProxyCacheServer
import cool.blaster.api.API
import cool.blaster.util.cancel
import cool.blaster.util.sendThrowable
import java.io.BufferedInputStream
import java.util.concurrent.ExecutorService
import okhttp3.Request

class PreloadTask : Runnable {

    var rawUrl: String? = null
    var cacheServer: HttpProxyCacheServer? = null

    private var isCanceled: Boolean? = null
    private var isExecuted: Boolean? = null

    override fun run() {
        if (isCanceled != true) start()

        // Both flags are reset after a run, so executeOn would submit the same task again.
        isExecuted = false
        isCanceled = false
    }

    private fun start() {
        runCatching {
            val proxyUrl = cacheServer!!.getProxyUrl(rawUrl)

            // A proxy URL that is not http or https means there is nothing to download through the
            // proxy.
            if (!proxyUrl.startsWith("http:") && !proxyUrl.startsWith("https:"))
                return@runCatching

            val request = Request.Builder()
                .tag(proxyUrl)
                .url(proxyUrl)
                .build()

            val response = API.mediaOkHttpClient.newCall(request).execute()

            // Only 200 and 206 (partial content) responses are read; any other response is
            // cancelled.
            if (response.code != 200 && response.code != 206) {
                cancel(response, API.mediaOkHttpClient, proxyUrl)
                return@runCatching
            }

            if (response.body == null) {
                cancel(response, API.mediaOkHttpClient, proxyUrl)
                return@runCatching
            }

            BufferedInputStream(response.body!!.byteStream()).use {
                var read = 0
                // Reads one byte at a time until the task is canceled, 262,144 bytes have been
                // read, or the stream ends; the proxy caches the bytes that pass through it.
                while (isCanceled != true && read < PreloadManager.PRELOAD_LENGTH && it.read() != -1) {
                    read++
                }
            }
            cancel(response, API.mediaOkHttpClient, proxyUrl)
        }.onFailure { sendThrowable(it) }
    }

    fun executeOn(executorService: ExecutorService) {
        if (isExecuted == true)
            return

        isExecuted = true

        executorService.submit(this)
    }

    fun cancel() {
        // A task that was never submitted has a null flag, so cancel does nothing.
        val isExecuted = isExecuted ?: return

        if (isExecuted) {
            isCanceled = true
        }
    }

}
