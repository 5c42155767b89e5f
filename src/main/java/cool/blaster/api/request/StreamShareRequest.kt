/*
 * Gson payload with a Long streamer_id and an Int list user_ids, held in forUserIds.
 */
package cool.blaster.api.request

import com.google.gson.annotations.SerializedName

data class StreamShareRequest(
    @SerializedName("streamer_id")
    val streamerId: Long,
    @SerializedName("user_ids")
    val forUserIds: List<Int>
)
