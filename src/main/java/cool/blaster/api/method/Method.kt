/*
 * Base for every API call: a subclass gives a path and an HTTP verb, then sets query parameters
 * and a JSON or file body. The request runs through one shared OkHttp client, either on the
 * calling thread through execute(attempt) or on the client's executor with a callback, which can
 * be posted to the UI thread. internalHttpRequest builds the request, tags it with the path so
 * isActive and cancel can find it, and parses the reply into the subclass's type argument. It
 * retries failed attempts up to a limit. The hooks onPreExecute, onPostExecute and onError run on
 * whichever thread performs the request.
 */
package cool.blaster.api.method

import android.net.Uri
import android.os.SystemClock
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import cool.ToggleControl
import cool.blaster.api.API
import cool.blaster.api.ApiError
import cool.blaster.api.ProgressRequestBody
import cool.blaster.api.data.JSONData
import cool.blaster.data.DataModule
import cool.blaster.util.asRequestBody
import cool.blaster.util.logd
import cool.blaster.util.postUI
import cool.blaster.util.sendThrowable
import cool.blaster.util.toFile
import java.io.File
import java.io.IOException
import java.lang.reflect.ParameterizedType
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody

@Suppress("unused", "useless_cast")
abstract class Method<Response>(val apiMethodName: String, @HttpMethod.HttpMethodDef private val requestMethod: String) {
    companion object {
        /**
         * Shared by all instances, so every request uses one dispatcher, which cancel and isActive
         * inspect.
         */
        private val okHttpClient = API.getApiOkHttpClient()
        private val jsonSerializer = DataModule.jsonSerializer
    }

    object HttpMethod {
        const val GET = "GET"
        const val POST = "POST"
        const val DELETE = "DELETE"
        const val PUT = "PUT"
        const val HEAD = "HEAD"
        const val CONNECT = "CONNECT"
        const val OPTIONS = "OPTIONS"
        const val TRACE = "TRACE"

        @Retention(AnnotationRetention.RUNTIME)
        annotation class HttpMethodDef
    }

    var progress = 0f
        private set

    private val requestId = LongRange(0, System.currentTimeMillis()).random()

    private var bodyFile: File? = null
    private var bodyJSON: String? = null
    /**
     * The init block appends the path to it, setParam adds query parameters to it, and url builds
     * the final string when a request is made.
     */
    private val urlBuilder = API.builder()
    /**
     * Set by each run, so the default onPostExecute and onError forward to that run's callback; it
     * is null for the synchronous execute.
     */
    private var lastCallback: ((Response?, ApiError?) -> Unit)? = null
    private var isExecuting = false

    init {
        urlBuilder.addPathSegments(apiMethodName)
    }

    interface Callback<Response> {
        fun onAPIResult(result: Response)
        fun onAPIError(error: ApiError)
    }

    fun setParam(key: String, value: Any) {
        // setQueryParameter replaces any earlier value for the same key instead of adding a second
        // one.
        urlBuilder.setQueryParameter(key, value.toString())
    }

    fun setJSON(json: String) {
        bodyJSON = json
    }

    fun setData(file: File) {
        bodyFile = file
    }

    fun setUri(uri: Uri) {
        this.bodyFile = uri.toFile()
    }

    fun setJSON(json: JSONData) = setJSON(json.toString())

    /**
     * Called with the raw response after a body was read; by default it drops the response and
     * forwards the result to the one-argument overload.
     */
    open fun onPostExecute(result: Response? = null, response: okhttp3.Response) = onPostExecute(result)

    open fun onPostExecute(result: Response? = null) {
        lastCallback?.invoke(result, null)
    }

    open fun onError(error: ApiError) {
        lastCallback?.invoke(null, error)
    }

    open fun onPreExecute() {}
    open fun onProgress(progressValue: Float) {
        // Clamps the value to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        progress = min(1f, max(0f, progressValue))
    }

    /**
     * Reads the direct superclass's type argument, for example MusicList for MelodiesRequest. The
     * concrete class must extend Method<X> directly with a plain class as X, or a cast fails.
     */
    private fun getGenericClass(): Class<Response> {
        @Suppress("UNCHECKED_CAST")
        return (((javaClass.genericSuperclass) as ParameterizedType).actualTypeArguments[0] as Class<Response>)
    }

    /**
     * Blocks the calling thread and returns either the parsed result or the error; it does not
     * cancel earlier calls.
     */
    fun execute(attempt: Int = 0): Pair<Response?, ApiError?> {
        return internalHttpRequest(attempt = attempt)
    }

    fun execute(callback: (Response?, ApiError?) -> Unit) {
        // Cancels queued and running calls that carry the same path tag, so a new run replaces any
        // request on that path, even one started by another instance.
        this.cancel()
        executeByCroNet(callback)
    }

    fun executeIgnore() {
        this.cancel()
        executeByCroNet()
    }

    fun executeUI(function: ((Response?, ApiError?) -> Unit)? = null) {
        this.cancel()
        // With a null function the request still runs and the hooks still fire.
        executeByCroNet { r, e -> postUI { function?.invoke(r, e) } }
    }

    fun executeUI(callback: Callback<Response>) {
        this.cancel()
        executeByCroNet { r: Response?, e: ApiError? ->
            postUI {
                // If both the result and the error are null, for example after a reply that was
                // not parsed, neither method is called.
                when {
                    r != null -> callback.onAPIResult(r)
                    e != null -> callback.onAPIError(e)
                }
            }
        }
    }

    private fun executeByCroNet(callback: ((Response?, ApiError?) -> Unit)? = null) {
        okHttpClient.dispatcher.executorService.execute(
            Runnable {
                try {
                    internalHttpRequest(callback)
                } catch (e: Throwable) {
                    // Catches what internalHttpRequest throws, such as the attempt-limit error,
                    // and reports it with code 0.
                    callback?.invoke(null, ApiError(0, e.localizedMessage))
                }
            }
        )
    }

    private fun internalHttpRequest(
        lastCallback: ((Response?, ApiError?) -> Unit)? = null,
        attempt: Int = 0
    ): Pair<Response?, ApiError?> {
        // Attempts 0 to 5 run, so there are at most six tries before this error.
        if (attempt > 5) {
            val error = Throwable("Max attempt limit")
            isExecuting = false
            onError(ApiError(0, error.localizedMessage, error))
            throw error
        }
        isExecuting = true
        // Stored before any hook runs so that onPostExecute and onError reach this run's callback.
        this.lastCallback = lastCallback
        onPreExecute()
        var gotResponse = false
        try {
            val url = this.url
            val requestBuilder = Request.Builder()
            requestBuilder.url(url)
            // The tag is the path, not this instance, so isActive and cancel match every request
            // that shares the path.
            requestBuilder.tag(apiMethodName)
            // GET sends no body. For other verbs a file body takes precedence over JSON.
            if (requestMethod != HttpMethod.GET) {
                var postBody: RequestBody? = null
                if (bodyJSON != null) {
                    postBody = asRequestBody(bodyJSON!!)
                }
                var body: RequestBody?
                if (bodyFile != null) {
                    body = ProgressRequestBody(this, Uri.fromFile(bodyFile))
                } else {
                    body = postBody
                }
                requestBuilder.method(requestMethod, body)
            }

            requestBuilder.addHeader("X-Request-Video-Codec", ToggleControl.videoCodecName)
            val firebasePerformance = okHttpClient.newCall(requestBuilder.build())
            val response = FirebasePerfOkHttpClient.execute(firebasePerformance)
            // Once the server has answered, a later failure, for example while parsing or in a
            // hook, is not resent for non-GET requests.
            gotResponse = true

            if (response.isSuccessful) {
                isExecuting = false

                var data: Response? = null
                val contentType = response.header("Content-Type")

                // The header must start with this exact string. Plain application/json without the
                // charset falls to the last branch, which closes the body and reports a null
                // result.
                if (contentType != null && contentType.startsWith("application/json; charset=utf-8")) {
                    data = jsonSerializer.fromJson(response.body!!.string(), getGenericClass()) as Response?
                    onPostExecute(data, response)
                } else if (contentType != null && contentType.startsWith("text/html; charset=utf-8") && getGenericClass() == String::class.java) {
                    data = response.body?.string() as Response?
                    onPostExecute(data, response)
                } else {
                    response.close()
                    onPostExecute()
                }

                return data to null
            } else {
                isExecuting = false
                // A 401 on any path except user/login calls onError twice: first with
                // Unauthorized, then with the body text.
                if (response.code == 401 && apiMethodName != "user/login") {
                    onError(ApiError(response.code, "Unauthorized"))
                }

                val error = ApiError(response.code, response.body?.string())
                onError(error)
                return null to error
            }
        } catch (e: Throwable) {
            when {
                // A call stopped by cancel() ends up here and returns code -2 without onError or a
                // retry; cancel already cleared isExecuting.
                e is IOException && "Canceled" == e.message -> {
                    val error = ApiError(-2, "Canceled", e)
                    return null to error
                }
                else -> sendThrowable(e)
            }
            // After a reply a request that changes something is not sent again: the error is
            // reported as a failure. A GET is still retried (a second call of the same method
            // cancels the first, which can fail while its reply is read).
            if (gotResponse && requestMethod != HttpMethod.GET) {
                isExecuting = false
                val error = ApiError(0, e.localizedMessage, e)
                onError(error)
                return null to error
            }
            // Wait a second, then retry with the next attempt number
            SystemClock.sleep(1000)
            // This blocks the thread. A GET that keeps failing sleeps six times over attempts 0 to
            // 5, and the next call then throws.
            return internalHttpRequest(lastCallback, attempt + 1)
        }
    }

    fun isActive(): Boolean {
        fun Call.isRequestedTag() = request().tag() == apiMethodName
        val dispatcher = okHttpClient.dispatcher
        // True if any queued or running call carries this path's tag, or if this instance has
        // marked itself as executing.
        return dispatcher.queuedCalls().any { it.isRequestedTag() } || dispatcher.runningCalls()
            .any { it.isRequestedTag() } || isExecuting
    }

    fun cancel() {
        val dispatcher = okHttpClient.dispatcher
        cancelRequestInternal(dispatcher.queuedCalls())
        cancelRequestInternal(dispatcher.runningCalls())
        // Clears only this instance's flag, although calls from other instances with the same path
        // are canceled too.
        isExecuting = false
    }

    private fun cancelRequestInternal(calls: List<Call>) {
        calls.forEach { call ->
            if (call.request().tag() == apiMethodName) {
                call.cancel().also {
                    logd(this, message = "Request ${call.request().url} has been canceled")
                }
            }
        }
    }

    /**
     * Built again for each request, so parameters set after construction are included.
     */
    private val url: String get() = urlBuilder.build().toString()
}
