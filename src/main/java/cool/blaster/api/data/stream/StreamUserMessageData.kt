/*
 * Holds one chat message sent in a stream, as Gson maps it from JSON: the message and stream ids,
 * the sender and the text.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

import cool.blaster.api.data.UserData

import java.util.UUID

data class StreamUserMessageData(

        @SerializedName("id")
        val id: Long,

        @SerializedName("stream_id")
        val streamId: Long,

        @SerializedName("random_id")
        val uuid: UUID,

        @SerializedName("user")
        val user: UserData,

        @SerializedName("text")
        val text: String
)
