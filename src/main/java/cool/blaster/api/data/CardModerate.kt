/*
 * Request body naming a card and a reason, sent as card_id and reason_id, with the reason
 * defaulting to 0.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class CardModerate(
    @SerializedName("card_id") val cardId: Long,
    @SerializedName("reason_id") val reasonId: Int = 0
)
