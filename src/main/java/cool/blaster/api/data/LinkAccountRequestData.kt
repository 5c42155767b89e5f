/*
 * Request body for linking a social network account. The type, id and metadata use snake_case JSON
 * names, while token keeps its own name.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class LinkAccountRequestData(
        @SerializedName("social_network_type") val socialNetworkType: SocialNetworkType,
        val token: String,
        @SerializedName("social_id") val socialId: String,
        @SerializedName("meta_data") val metaData: ThirdPartyAccountMetaData
)
