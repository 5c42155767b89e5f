/*
 * Wraps a single VK call. The URL starts from API.VKBuilder with the access token, and the method
 * name is appended as path segments. Callers then add query parameters with setParam before
 * executing. execute() runs the call synchronously on API.apiOkHttpClient and parses the JSON into
 * VKUserResponse. The callback variant runs it on IO and delivers the result on Main. Every
 * request is tagged with requestId, so cancel can find this instance's queued and running calls.
 */
package cool.blaster.api

import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.VKUserResponse
import cool.blaster.data.DataModule
import cool.blaster.util.loge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.lang.reflect.ParameterizedType

/**
 * VK Api
 */

class VK<out T : VKUserResponse>(
	accessToken: String,
	method: String = "users.get",
) {

	/**
	 * A random Long between 0 and the current millis serves as the tag. Two instances could draw
	 * the same value.
	 */
	private val requestId = (0..System.currentTimeMillis()).random()
	private val urlBuilder = API.VKBuilder(accessToken)
		.apply {
			addPathSegments(method)
		}
	private var job: Job? = null

	fun execute(count: Int = 0): VKUserResponse? {
		return try {
			val request = Request.Builder()
				.url(getURL())
				.tag(requestId)
				.build()

			val response = API.apiOkHttpClient
				.newCall(request).execute()

			val bodyString = if (response.isSuccessful.not()) {
				response.close()
				return null
			} else {
				// When a successful response has no body, execute calls itself again with count +
				// 1.
				response.body?.string() ?: return execute(count + 1)
			}

			val typeToken = object : TypeToken<VKUserResponse>() {}
			val typeOfT = typeToken.type
			val vkUserResponse = DataModule.jsonSerializer.fromJson<VKUserResponse>(bodyString, typeOfT)
			vkUserResponse
		} catch (e: Throwable) {
			loge(this, "VK", "Error: ", e)
			null
		}
	}

	fun setParam(key: String, value: Any) {
		// The value is stringified through a template. setQueryParameter replaces any earlier
		// values for the same key.
		urlBuilder.setQueryParameter(key, "$value")
	}

	private fun getURL() = urlBuilder.build().toString()

	@Suppress("UNCHECKED_CAST")
	private fun getGenericClass(): Class<T> {
		return (VK::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
	}

	/**
	 * UI thread
	 */
	suspend fun executeUI(): VKUserResponse? = withContext(Dispatchers.IO + SupervisorJob()) {
		// Runs the blocking execute() on the IO dispatcher, so the caller's thread is not blocked.
		execute()
	}

	/**
	 * Use ui thread
	 */
	fun execute(callback: (VKUserResponse?) -> Unit) {
		// Cancelling first means each instance keeps at most one pending callback job.
		cancel()

		job = GlobalScope.launch(Dispatchers.Main) {
			val result = executeUI()
			callback(result)
		}
	}

	fun cancel() {
		job?.cancel()

		// Remove queued
		API.apiOkHttpClient.dispatcher.queuedCalls().forEach {
			// Tags are compared with equals, so boxed Long values match by value.
			if (it.request().tag() == requestId) {
				it.cancel()
			}
		}

		// Remove running
		API.apiOkHttpClient.dispatcher.runningCalls().forEach {
			if (it.request().tag() == requestId) {
				it.cancel()
			}
		}
	}

}
