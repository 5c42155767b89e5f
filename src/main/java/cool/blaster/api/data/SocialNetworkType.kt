/*
 * Social network kinds, mapped by Gson to the JSON codes phone, fb and vk.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

enum class SocialNetworkType {
    @SerializedName("phone") PHONE,
    @SerializedName("fb") FACEBOOK,
    @SerializedName("vk") VK
}
