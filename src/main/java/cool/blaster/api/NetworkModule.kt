/*
 * Builds the app's shared network objects lazily and keeps them for the life of the process. The
 * server address comes from baseUrl, which is read only when each Retrofit instance is first
 * built, so later changes to the system property or toggle do not reach already-built APIs.
 * Interceptors wrap the connection lifecycle, token handling and account state. The first access
 * to tokenizeInterceptor builds authHelper and its Retrofit.
 */
package cool.blaster.api

import cool.ToggleControl
import cool.blaster.api.auth.AuthHelper
import cool.blaster.api.auth.BlasterAuthApi
import cool.blaster.api.auth.TokenizeInterceptor
import cool.blaster.api.auth.UnauthorizedInterceptor
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.data.DataModule
import cool.blaster.data.storage.StorageModule
import retrofit2.Retrofit

object NetworkModule {

	// Api. The system property blaster.server (e.g. http://127.0.0.1:8089/api/) points the app at another server.
	val baseUrl: String
		get() {
			// A non-null system property wins over the dev-server toggle.
			System.getProperty("blaster.server")?.let { return it }
			return if (ToggleControl.isUseDevServer) {
				"https://api-dev.service.example/api/"
			} else {
				"https://api.service.example/api/"
			}
		}

	val connectionLifecycle by lazy {
		// Throws if Application.context is still null on first access.
		ConnectionLifecycle(Application.context!!)
	}

	val connectVerifierInterceptor by lazy {
		ConnectVerifierInterceptor(connectionLifecycle)
	}

	val tokenizeInterceptor by lazy {
		TokenizeInterceptor(authHelper)
	}

	val unauthorizedInterceptor by lazy {
		UnauthorizedInterceptor(AccountManager)
	}

	val authHelper by lazy {
		// Auth calls use API.okHttpClient, while blasterApi below uses API.apiOkHttpClient.
		val okHttpClient = API.okHttpClient
		val storage = StorageModule.tokenStorage
		val jsonSerializer = DataModule.jsonSerializer
		val retrofit = Retrofit.Builder()
			.client(okHttpClient)
			.addConverterFactory(JsonConverterFactory(jsonSerializer))
			.baseUrl(baseUrl)
			.build()

		// The API interface is created once here and handed to AuthHelper with the token storage.
		val blasterAuthApi = retrofit.create(BlasterAuthApi::class.java)
		AuthHelper(
			tokenStorage = storage,
			api = blasterAuthApi
		)
	}

	val blasterApi by lazy {
		val okHttpClient = API.apiOkHttpClient
		val jsonSerializer = DataModule.jsonSerializer
		val retrofit = Retrofit.Builder()
			.client(okHttpClient)
			.addConverterFactory(JsonConverterFactory(jsonSerializer))
			.baseUrl(baseUrl)
			.build()

		retrofit.create(BlasterApi::class.java)
	}
}
