/*
 * Gson payload pairing phone_code_hash with code for the phone verification request.
 */
package cool.blaster.api.request

import com.google.gson.annotations.SerializedName

data class PhoneVerifyRequest(
        @SerializedName("phone_code_hash")
        val phoneCodeHash: String,
        @SerializedName("code")
        val code: String
)
