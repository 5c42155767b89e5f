/*
 * Acts as an OkHttp interceptor that throws NetworkException before a request is sent when
 * ConnectionLifecycle reports no network, and otherwise passes the request on unchanged.
 */
package cool.blaster.api

import cool.blaster.api.exceptions.NetworkException
import okhttp3.Interceptor
import okhttp3.Response

class ConnectVerifierInterceptor(private val connectionLifecycle: ConnectionLifecycle) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!connectionLifecycle.isNetworkOnline()) {
            throw NetworkException()
        }
        return chain.proceed(chain.request())
    }
}
