/*
 * Holds a stream's viewer count, as Gson maps it from the stream_id and viewer_amount keys.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

data class StreamViewersCountData (

        @SerializedName("stream_id")
        val streamId: Long,

        @SerializedName("viewer_amount")
        val viewersCount: Int
)
