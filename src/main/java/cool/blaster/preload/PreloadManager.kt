/*
 * Prefetches the start of remote videos through one shared local caching proxy and rewrites play
 * URLs to go through it. addPreloadTask stops early when prefetch is toggled off or the URL is
 * already cached; otherwise it runs a PreloadTask on a three-thread pool. getPlayUrl routes http
 * and https URLs through the proxy and leaves other URLs as they are. The proxy is built lazily on
 * first use, so Application.context must be set by then.
 */
package cool.blaster.preload

import android.net.Uri
import com.danikula.videocache.HttpProxyCacheServer
import cool.ToggleControl
import cool.blaster.app.Application
import cool.blaster.util.logd
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PreloadManager {

    /**
     * Bytes each preload task reads: 1024 * 256 = 262,144, or 256 KiB.
     */
    const val PRELOAD_LENGTH = 1024 * 256

    /**
     * The cache lives in cacheDir/video_cache and keeps at most 20 files.
     */
    private val _sharedProxy by lazy {
        HttpProxyCacheServer.Builder(Application.context).apply {
            val proxyDir = File(Application.context!!.cacheDir, "video_cache")
            proxyDir.mkdirs()
            cacheDirectory(proxyDir)
            maxCacheFilesCount(20)
        }.build()
    }
    private val sharedProxy: HttpProxyCacheServer
        get() = _sharedProxy

    /**
     * At most three preloads download at once; further tasks wait in the pool's queue.
     */
    private val executorService = Executors.newFixedThreadPool(3)

    fun addPreloadTask(uri: Uri) {
        // Moves the work off the caller's thread, and the caller does not wait for it to finish.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                addPreloadTask(uri.toString())
            }
        }
    }

    fun addPreloadTask(rawUri: String) {
        if (!ToggleControl.isUseVideoPrefetch) return

        if (isPreloaded(rawUri)) return

        logd(this, message = "Start video preload task. Uri: $rawUri")

        val task = PreloadTask().apply {
            this.rawUrl = rawUri
            this.cacheServer = sharedProxy
        }

        task.executeOn(executorService)
    }

    /**
     * A null URI reports true, so callers treat it as having nothing to preload.
     */
    fun isPreloaded(uri: String?): Boolean =
        uri?.let { sharedProxy.isCached(it) } ?: true

    private fun getPlayUrl(uri: String): String {
        if (!ToggleControl.isUseVideoPrefetch) {
            return uri
        } else if (uri.contains("videos/assets")) {
            return uri
        }

        val proxyUrl = if (uri.startsWith("https:") || uri.startsWith("http:")) {
            // use local proxy only for remote urls
            sharedProxy.getProxyUrl(uri, false)
        } else {
            uri
        }

        return proxyUrl
    }

    suspend fun getPlayUrl(uri: Uri): Uri {
        // Any exception from the proxy lookup or from parsing falls back to the original uri.
        val finalUri = runCatching {
            if (ToggleControl.isUseVideoPrefetch) {
                val playUrl: String = getPlayUrl(uri.toString())
                Uri.parse(playUrl)
            } else {
                uri
            }
        }.getOrDefault(uri)
        return finalUri
    }

}
