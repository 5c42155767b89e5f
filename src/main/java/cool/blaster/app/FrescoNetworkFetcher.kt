/*
 * Supplies Fresco with encoded image bytes by downloading them through the shared media OkHttp
 * client, and records timing for each request. fetch stamps the submit time, schedules fetchSync
 * on the client's dispatcher executor and registers a cancellation hook. fetchSync builds a GET
 * request and enqueues it through Firebase Performance's OkHttp wrapper; the response callback
 * stamps the response time and streams the body to Fresco's callback. onFetchCompletion stamps the
 * end time, and getExtraMap turns the three stamps into durations.
 */
package cool.blaster.app

import com.facebook.common.time.RealtimeSinceBootClock
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.producers.BaseNetworkFetcher
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks
import com.facebook.imagepipeline.producers.Consumer
import com.facebook.imagepipeline.producers.FetchState
import com.facebook.imagepipeline.producers.NetworkFetcher
import com.facebook.imagepipeline.producers.ProducerContext
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import cool.blaster.api.API

import java.io.IOException

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Callback

class FrescoNetworkFetcher : BaseNetworkFetcher<FrescoNetworkFetcher.NetworkFetchState>() {
  private val monotonicClock = RealtimeSinceBootClock.get()
  /**
   * fetchSync runs on the same thread pool that OkHttp uses for its asynchronous calls.
   */
  private val executorService = API.mediaOkHttpClient.dispatcher.executorService
  /**
   * A CacheControl with no directives set, shared by every request.
   */
  private val cacheControl = CacheControl.Builder().build()

  class NetworkFetchState(consumer: Consumer<EncodedImage>, producerContext: ProducerContext) :
    FetchState(consumer, producerContext) {
    // Readings from monotonicClock; each stays zero until its stage is reached.
    var submitTime: Long = 0
    var responseTime: Long = 0
    var fetchCompleteTime: Long = 0
  }

  override fun fetch(fetchState: NetworkFetchState, callback: NetworkFetcher.Callback) {
    fetchState.submitTime = monotonicClock.now()

    val future = executorService.submit(Runnable { fetchSync(fetchState, callback) })
    fetchState.context.addCallbacks(object : BaseProducerContextCallbacks() {
      override fun onCancellationRequested() {
        // cancel(false) does not interrupt a running task and returns true only if fetchSync has
        // not yet started, so cancellation is reported only in that case.
        if (future.cancel(false)) {
          callback.onCancellation()
        }
      }
    })
  }

  private fun fetchSync(fetchState: NetworkFetchState, callback: NetworkFetcher.Callback) {
    // The outer catch covers errors while building or enqueuing, such as an unparsable URL making
    // url() throw.
    return try {
      val request = Request.Builder()
        .apply {
          url(fetchState.uri.toString())
          get()
          cacheControl(cacheControl)
        }
        .build()

      val call = API.mediaOkHttpClient.newCall(request)
      // Enqueueing is asynchronous, so fetchSync returns at once and the response is handled on an
      // OkHttp thread.
      FirebasePerfOkHttpClient.enqueue(call, object : Callback {
        override fun onFailure(call: Call, e: IOException) = callback.onFailure(e)

        override fun onResponse(call: Call, response: Response) {
          fetchState.responseTime = monotonicClock.now()

          var responseBody: ResponseBody? = null

          try {
            responseBody = response.body
            // The return still runs the finally block, so the body is closed on this path too.
            if (!response.isSuccessful || responseBody == null) {
              callback.onFailure(IOException("Unexpected HTTP code $response"))
              return
            }

            val contentLength = responseBody.contentLength()
            // An unknown length comes back as -1 and is passed on as 0.
            val responseLength = if (contentLength < 0) 0L else contentLength

            try {
              callback.onResponse(responseBody.byteStream(), responseLength.toInt())
            } catch (consumerError: Throwable) {
              // Errors from the consumer are reported as failures; the body is still closed below
              callback.onFailure(consumerError)
            }
          } catch (throwable: Throwable) {
            callback.onFailure(throwable)
          } finally {
            // The body is closed once callback.onResponse returns, so the stream is only usable
            // during that call.
            responseBody?.closeQuietly()
          }
        }
      })
    } catch (throwable: Throwable) {
      callback.onFailure(throwable)
    }
  }

  /**
   * Swallows close errors so they cannot replace the result already reported to the callback.
   */
  private fun ResponseBody.closeQuietly() {
    try {
      close()
    } catch (ignored: Throwable) {
    }
  }

  override fun createFetchState(consumer: Consumer<EncodedImage>, producerContext: ProducerContext) =
    NetworkFetchState(consumer, producerContext)

  /**
   * Example: submit 1000, response 1250, completion 1400 give queue_time 250, fetch_time 150,
   * total_time 400.
   */
  override fun getExtraMap(fetchState: NetworkFetchState, byteSize: Int) = HashMap<String, String>(4).apply {
    put(QUEUE_TIME, (fetchState.responseTime - fetchState.submitTime).toString())
    put(FETCH_TIME, (fetchState.fetchCompleteTime - fetchState.responseTime).toString())
    put(TOTAL_TIME, (fetchState.fetchCompleteTime - fetchState.submitTime).toString())
    put(IMAGE_SIZE, byteSize.toString())
  }

  override fun onFetchCompletion(fetchState: NetworkFetchState, byteSize: Int) {
    // If getExtraMap runs before this stamp, fetchCompleteTime is still 0 and both fetch_time and
    // total_time come out negative.
    fetchState.fetchCompleteTime = monotonicClock.now()
  }

  companion object {
    private const val QUEUE_TIME = "queue_time"
    private const val FETCH_TIME = "fetch_time"
    private const val TOTAL_TIME = "total_time"
    private const val IMAGE_SIZE = "image_size"
  }
}
