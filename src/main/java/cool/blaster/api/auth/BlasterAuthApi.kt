/*
 * Declares the Retrofit POST endpoints that AuthHelper calls: temporary user, social login,
 * sign-up and phone login, each returning a Call of UserData.
 */
package cool.blaster.api.auth

import cool.blaster.api.data.SignUpRequestData
import cool.blaster.api.data.UserData
import cool.blaster.api.request.LoginRequest
import cool.blaster.api.request.PhoneVerifyRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface BlasterAuthApi {

    @POST("user/track")
    fun newTemporaryUser(): Call<UserData>

    @POST("user/login")
    fun login(@Body request: LoginRequest): Call<UserData>

    @POST("user/signup")
    fun signUp(@Body request: SignUpRequestData): Call<UserData>

    @POST("user/phone/login")
    fun phoneLogin(@Body phoneLoginRequest: PhoneVerifyRequest): Call<UserData>
}
