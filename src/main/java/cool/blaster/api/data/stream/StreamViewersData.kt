/*
 * Holds a stream's list of viewers and a leads count, as Gson maps them from JSON.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

import cool.blaster.api.data.UserData

/**
 * streamId has no SerializedName, so Gson reads it only under the key streamId; when that key is
 * absent it stays null.
 */
data class StreamViewersData(

    @SerializedName("viewers")
    val users: List<UserData>,

    @SerializedName("leads")
    val leads: Int,

    val streamId: Long? = null
)
