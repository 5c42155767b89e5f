/*
 * Request body that gives a card, sent as card_id, its order.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class RequestCardOrder(
    @SerializedName("card_id") val cardId: Long,
    val order: Int
)
