/*
 * Gson payload pairing a dialog id with the typing user's id.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class TypingData (
    @SerializedName("dialog_id")
    val dialogId: Long,
    @SerializedName("user_id")
    val userId: Long
)
