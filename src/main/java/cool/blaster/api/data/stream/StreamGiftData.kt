/*
 * Gson-mapped model of a gift sent in a stream, with an optional media clip and a nullable count
 * read through a getter. It implements Identity with a composite string id.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.Identity
import java.util.UUID

data class StreamGiftData(
    @SerializedName("id") val giftId: Long,
    @SerializedName("stream_id") val streamId: Long,
    @SerializedName("title") val title: String,
    @SerializedName("random_id") val uuid: UUID,
    @SerializedName("user") val user: UserData,
    @SerializedName("icon") val iconUrl: String,
    @SerializedName("image") val imageUrl: String?,
    @SerializedName("style") val style: GiftStyle,
    @SerializedName("loop_count") val loopCount: Int,
    @SerializedName("price") val price: Int,
    @SerializedName("count") private val _count: Int?,
    @SerializedName("media") val media: Media?
) : Identity {
    /**
     * Reads as 1 when the payload has no count, so a missing value means a single gift.
     */
    val count: Int get() = _count ?: 1

    data class Media(
        @SerializedName("url") val url: String,
        @SerializedName("type") val type: Type?
    ) {
        enum class Type {
            @SerializedName("video_mp4") VIDEO_MP4
        }
    }

    /**
     * Joins the stream, sender and gift ids with underscores. For example, stream 7, user 3 and
     * gift 12 give "7_3_12".
     */
    override val id: String get() = "${streamId}_${user.id}_${giftId}"
}
