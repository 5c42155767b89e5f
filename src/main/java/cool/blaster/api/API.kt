package cool.blaster.api

import androidx.work.Constraints
import androidx.work.NetworkType
import cool.blaster.app.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP clients and URLs. [okHttpClient] serves the auth calls and so has no token
 * interceptor (fetching a token through it would recurse); [apiOkHttpClient] adds the session
 * cookie to every other call; [mediaOkHttpClient] fetches absolute media URLs.
 */
object API {

    val USER_AGENT = "Blaster/${BuildConfig.VERSION_NAME} (Android ${android.os.Build.VERSION.RELEASE})"

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(NetworkModule.connectVerifierInterceptor)
            .build()
    }

    @get:JvmName("apiOkHttpClient")
    val apiOkHttpClient: OkHttpClient by lazy {
        okHttpClient.newBuilder()
            .addInterceptor(NetworkModule.tokenizeInterceptor)
            .addInterceptor(NetworkModule.unauthorizedInterceptor)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun getApiOkHttpClient(): OkHttpClient = apiOkHttpClient

    /** With the blaster.server property, media of other hosts (the fixed CDN addresses) comes from that server: `<server>media/<path>`. */
    val mediaOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val server = System.getProperty("blaster.server")?.toHttpUrl()
            val url = chain.request().url
            chain.proceed(if (server == null || url.host == server.host) chain.request()
                else chain.request().newBuilder().url(server.resolve("media" + url.encodedPath)!!).build())
        }.build()
    }

    /** The server's WebSocket, beside its API root: `wss://<host>/api/ws`. */
    val socketUrl: String
        get() = NetworkModule.baseUrl.replaceFirst("http", "ws") + "ws"

    /** Upload progress (0 to 1) of each fake card being uploaded. */
    val progressCache: MutableMap<Long, Float> = ConcurrentHashMap()

    /** Cards whose video the server is still processing. */
    val videoProcessingCache: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    private val mediaRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun builder(): HttpUrl.Builder = NetworkModule.baseUrl.toHttpUrl().newBuilder()

    fun VKBuilder(accessToken: String): HttpUrl.Builder = "https://api.vk.com/method/".toHttpUrl().newBuilder()
        .setQueryParameter("access_token", accessToken)
        .setQueryParameter("v", "5.131")

    fun getProgress(id: Long): Float = progressCache[id] ?: 0f

    fun isMediaRequestExecuting(url: String): Boolean = url in mediaRequests

    /** Downloads [url] into [file]; true when the server answered 2xx and the file was written. */
    fun download(url: String, file: File): Boolean {
        mediaRequests.add(url)
        return try {
            mediaOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return false
                file.parentFile?.mkdirs()
                val temp = File(file.path + ".download")
                temp.outputStream().use { body.byteStream().copyTo(it) }
                temp.renameTo(file)
            }
        } catch (e: Exception) {
            false
        } finally {
            mediaRequests.remove(url)
        }
    }

    fun constraintsWorWorker(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
}
