/*
 * Models the error body Gson parses when creating a stream fails: a message, a ban end timestamp
 * and a reason id.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

data class CreateStreamErrorResponse(
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("ban_until_ts")
    val banUntil: Long = 0L,
    @SerializedName("reason_id")
    val reasonId: Long = 0L
)
