/*
 * Gson-mapped emotion response with a mutual flag and like-limit fields under snake_case JSON
 * keys.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

class EmotionResponseData(
        val mutually: Boolean = false,
        @SerializedName("rest_likes") val restLikes: Int = -1,
        @SerializedName("likes_limit_cooldown") val likesLimitCooldown: Int? = null
)
