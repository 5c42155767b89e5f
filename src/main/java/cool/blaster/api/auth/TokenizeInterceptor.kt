/*
 * Adds an auth token as a Cookie header to outgoing requests that lack one. When no token is
 * stored, it registers a temporary user and uses the token that comes back.
 */
package cool.blaster.api.auth

import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.singleOrNull

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TokenizeInterceptor(private val authHelper: AuthHelper) : Interceptor {

    companion object {
        private const val HEADER_TOKEN_KEY = "Cookie"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // A request counts as already tokenized only when its Cookie header is present and
        // non-empty; a blank header is treated like a missing one.
        return chain.proceed(if (request.header(HEADER_TOKEN_KEY).orEmpty().isNotEmpty()) {
            request
        } else {
            tokenize(request)
        })
    }

    /**
     * Synchronized so that token lookup and temporary-user registration run on one thread at a
     * time.
     */
    @Synchronized
    private fun tokenize(request: Request): Request {
        // Without a stored token, register a temporary user and use its token
        val token = authHelper.getTokenOrEmpty().ifEmpty {
            runBlocking {
                // retry(5) collects the flow again up to five more times on failure. An empty flow
                // gives null, which becomes an IOException and fails the request.
                authHelper.newTemporaryUserAndSaveToken().retry(5).singleOrNull() ?: throw IOException("fail on fetch temp user")
            }
        }

        val builder = request.newBuilder()

        builder.addHeader(HEADER_TOKEN_KEY, token)

        return builder.build()
    }
}
