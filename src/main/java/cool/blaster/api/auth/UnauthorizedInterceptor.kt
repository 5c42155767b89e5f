/*
 * Passes each request on unchanged, but logs the account out when the server answers 401, then
 * still returns that response.
 */
package cool.blaster.api.auth

import cool.blaster.app.AccountManager

import okhttp3.Interceptor
import okhttp3.Response

class UnauthorizedInterceptor(private val accountManager: AccountManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 401) {
            accountManager.logout()
        }
        return response
    }
}
