/*
 * Login payload with social network type, token, social ID and third-party account metadata.
 * @SerializedName maps each property to its snake_case key for Gson.
 */
package cool.blaster.api.request

import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.ThirdPartyAccountMetaData

data class LoginRequest(
    @SerializedName("social_network_type")
    val socialNetworkType: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("social_id")
    val socialId: String,
    @SerializedName("meta_data")
    val metaData: ThirdPartyAccountMetaData
)
