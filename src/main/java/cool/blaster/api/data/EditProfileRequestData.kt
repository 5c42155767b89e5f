/*
 * Request body for profile edits; Gson maps cardsOrder to the cards_order key.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

class EditProfileRequestData(
        var name: String? = null,
        var gender: String? = null,
        @SerializedName("cards_order") var cardsOrder: Set<RequestCardOrder>?
)
