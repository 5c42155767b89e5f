/*
 * Runs the account calls of BlasterAuthApi, takes the session token from the Set-Cookie header
 * into tokenStorage, and passes the resulting user to AccountManager and the analytics SDKs. Each
 * public Flow does its request on Dispatchers.IO only when collected. Failing HTTP codes become
 * exceptions, then the token is saved, analytics are sent and the user is emitted. The
 * temporary-user call blocks with execute(), while the others suspend with awaitResponse().
 * getTokenOrEmpty reads the same storage that every successful call with a cookie overwrites.
 */
package cool.blaster.api.auth

import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import cool.blaster.api.data.LoginInfoContainer
import cool.blaster.api.data.SignUpRequestData
import cool.blaster.api.data.SocialNetworkType
import cool.blaster.api.data.ThirdPartyAccountMetaData
import cool.blaster.api.data.UserData
import cool.blaster.api.exceptions.PhoneVerifyInvalidCodeException
import cool.blaster.api.exceptions.ServerErrorException
import cool.blaster.api.exceptions.UnauthorizedErrorException
import cool.blaster.api.request.LoginRequest
import cool.blaster.api.request.PhoneVerifyRequest
import cool.blaster.app.AccountManager
import cool.blaster.app.AccountManagerLogoutTemporaryUser
import cool.blaster.app.firebaseAnalytics
import cool.blaster.data.storage.Storage
import cool.blaster.util.Anal
import cool.blaster.util.logAppsFlyerEvent
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import java.net.HttpCookie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject
import retrofit2.Response
import retrofit2.awaitResponse

class AuthHelper(
    private val tokenStorage: Storage<String>,
    private val api: BlasterAuthApi
) {

    companion object {
        private const val HEADER_COOKIE_SET_KEY = "Set-Cookie"
    }

    /**
     * Returns an empty string, not null, when no token has been stored yet.
     */
    fun getTokenOrEmpty(): String = tokenStorage.valueOrNull ?: ""

    // Новый запрос на создание "Временного пользователя"
    fun newTemporaryUserAndSaveToken(): Flow<String> {
        return flow {
            // Run in place (already on IO): TokenizeInterceptor holds its lock on an OkHttp thread
            // meanwhile, and an enqueued call could wait forever behind the calls queued on that lock.
            val response = api.newTemporaryUser().execute()
            // An unsuccessful response completes the flow without emitting and without throwing,
            // so collectors get no token.
            if (response.isSuccessful) {
                // error() throws IllegalStateException inside the flow, so a missing cookie or
                // body reaches the collector as a failure.
                val token = findAndSaveToken(response) ?: error("temp token not found!")
                val tmpUser = response.body() ?: error("temp user is empty")
                AccountManager.updateUser(tmpUser)
                emit(token)
            }
        }.flowOn(Dispatchers.IO)
    }

    // На сервере выхода нет: после выхода сразу заводим нового временного пользователя
    suspend fun logout() {
        // Any exception from the logout call is caught and dropped, so callers never see a failure
        // here.
        runCatching { AccountManagerLogoutTemporaryUser()() }
    }

    fun loginPhoneAndSaveToken(phoneCodeHash: String, code: String): Flow<UserData?> {
        return flow {
            // The body is read before the status check, so user is null when the body is missing
            // or its id is 0.
            val response = api.phoneLogin(PhoneVerifyRequest(phoneCodeHash, code)).awaitResponse()

            // Пользователь с нулевым id не считается вошедшим
            val user = response.body()?.takeIf { it.id != 0L }
            // A successful response passes even with a null body or id 0. In that case the flow
            // emits null and saves no token.
            ensureSuccessResponseUserNotLogged(response)

            // Если пользователь вошёл, сохраняем токен и отправляем аналитику
            if (user != null) {
                // The returned token is ignored. With no Set-Cookie header, the previously stored
                // token stays in place.
                findAndSaveToken(response)

                // Отправляем аналитику, о том что выполнен вход
                sendAnalytics(user, "login")
                val phone = user.findLinkedAccountByType(SocialNetworkType.PHONE)?.phone
                if (!phone.isNullOrEmpty()) {
                    AppsFlyerLib.getInstance().setPhoneNumber(phone)
                }
            }
            emit(user)
        }.flowOn(Dispatchers.IO)
    }

    fun signUpAndSaveToken(signUpRequest: SignUpRequestData): Flow<UserData> {
        return flow {
            val response = api.signUp(signUpRequest).awaitResponse()
            // Throws before any token is saved or any analytics are sent, so a failed sign-up
            // leaves the stored token unchanged.
            val user = emitSuccessOrGetException(response)
            // Пользователь успешно зарегистрировался, нужно получить токен и сохранить его
            findAndSaveToken(response)
            // Отправляем аналитику, о том что выполнен вход
            sendAnalytics(user, "sign_up")
            // Uses the email from the request meta, not from the returned user.
            sendEmailToAnalytics(signUpRequest.meta?.email)

            val phone = user.findLinkedAccountByType(SocialNetworkType.PHONE)?.phone
            sendPhoneToAnalytics(phone)

            emit(user)
        }.flowOn(Dispatchers.IO)
    }

    fun loginUserAndSaveToken(loginInfoContainer: LoginInfoContainer): Flow<UserData> {
        // The request is built when the method is called, not when the flow is collected.
        val loginRequest = LoginRequest(
            socialNetworkType = loginInfoContainer.authType,
            token = loginInfoContainer.authToken,
            socialId = loginInfoContainer.userId,
            metaData = ThirdPartyAccountMetaData(
                originalName = loginInfoContainer.name,
                originalGender = loginInfoContainer.gender,
                originalBirthDate = loginInfoContainer.birthDate,
                originalAvatar = loginInfoContainer.avatarUrl,
                email = loginInfoContainer.email
            )
        )
        return flow {
            val response = api.login(loginRequest).awaitResponse()
            val user = emitSuccessOrGetException(response)
            // Пользователь успешно вошёл, нужно получить токен и сохранить его
            findAndSaveToken(response)
            // Отправляем аналитику, о том что выполнен вход
            sendAnalytics(user, "login")
            sendEmailToAnalytics(loginRequest.metaData.email)

            val phone = user.findLinkedAccountByType(SocialNetworkType.PHONE)?.phone
            sendPhoneToAnalytics(phone)

            emit(user)
        }.flowOn(Dispatchers.IO)
    }

    private fun emitSuccessOrGetException(response: Response<UserData>): UserData {
        val user = response.body()
        // Branch order matters. For example, a 200 with a null body falls through to the code <
        // 500 branch and throws IllegalStateException, 401 gives UnauthorizedErrorException, and
        // 503 gives ServerErrorException.
        return when {
            response.isSuccessful && user != null -> {
                user
            }
            // Если авторизация не прошла
            response.code() == 401 -> {
                throw UnauthorizedErrorException()
            }
            response.code() < 500 -> {
                // If the status message is null, the exception message becomes an empty string.
                throw IllegalStateException(response.message() ?: "")
            }
            else -> {
                throw ServerErrorException()
            }
        }
    }

    private fun ensureSuccessResponseUserNotLogged(response: Response<UserData>) {
        when {
            // Any 2xx returns, whatever the body holds. The caller decides about a null or zero-id
            // user.
            response.isSuccessful -> {
                return
            }
            // Неверный код подтверждения
            response.code() == 400 -> {
                throw PhoneVerifyInvalidCodeException()
            }
            // Если авторизация не прошла
            response.code() == 401 -> {
                throw UnauthorizedErrorException()
            }
            response.code() < 500 -> {
                throw IllegalStateException(response.message() ?: "")
            }
            else -> {
                throw ServerErrorException()
            }
        }
    }

    /**
     * Besides sending events, this also replaces the user in AccountManager and sets the same
     * numeric id as user id in Firebase, AppsFlyer and Amplitude.
     */
    private fun sendAnalytics(user: UserData, eventName: String) {
        logd(message = "Login has been successful. Profile: $user")
        logEvent("sign_in_confirm_success")
        logAppsFlyerEvent(eventName)
        Anal.getFbLogger().logEvent(eventName)
        firebaseAnalytics.setUserId(user.id.toString())
        AppsFlyerLib.getInstance().setCustomerUserId(user.id.toString())
        AccountManager.updateUser(user)
        val userProperties = JSONObject().apply {
            put("gender", user.gender)
            // Reads year from birthDate, so birthDate must be non-null here.
            put("birth_year", user.birthDate.year)
        }
        Amplitude.getInstance().setUserId(user.id.toString())
        Amplitude.getInstance().setUserProperties(userProperties)
    }

    fun sendEmailToAnalytics(email: String?) {
        if (!email.isNullOrEmpty()) {
            logd("Analytics", "Email has been connected $email")
            // A value containing "@" is passed with SHA256 as the crypt type. Any other non-empty
            // value goes through the plain overload.
            if (email.contains("@")) {
                AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.SHA256, email)
            } else {
                AppsFlyerLib.getInstance().setUserEmails(email)
            }
        }
    }

    /**
     * Null or empty phones are skipped, so AppsFlyer keeps any number set earlier.
     */
    fun sendPhoneToAnalytics(phone: String?) {
        if (!phone.isNullOrEmpty()) {
            logd("Analytics", "Phone has been connected $phone")
            AppsFlyerLib.getInstance().setPhoneNumber(phone)
        }
    }

    /**
     * Returns the saved "name=value" string, or null when the header is absent or empty. For
     * example, "sid=abc; Path=/" is stored as "sid=abc", and cookie attributes are dropped.
     */
    private fun findAndSaveToken(response: Response<*>) =
        response.headers()[HEADER_COOKIE_SET_KEY].orEmpty().let { header ->
            if (header.isNotEmpty()) {
                // Only the first parsed cookie is used. Any further cookies in the same header
                // value are ignored.
                val httpCookies = HttpCookie.parse(header)
                val token = String.format("%s=%s", httpCookies[0].name, httpCookies[0].value)
                tokenStorage.valueOrNull = token
                token
            } else null
        }
}
