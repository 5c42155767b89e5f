/*
 * Request body for a report, serialized by Gson under snake_case keys. Every id defaults to null,
 * and Gson by default omits null fields.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class ReportRequest(
        @SerializedName(value = "user_id")
        val userId: Long? = null,
        @SerializedName(value = "card_id")
        val cardId: Long? = null,
        @SerializedName(value = "dialog_id")
        val dialogId: Long? = null,
        @SerializedName(value = "stream_id")
        val streamId: Long? = null,
        @SerializedName(value = "reason_id")
        val reasonId: Int? = null
)
