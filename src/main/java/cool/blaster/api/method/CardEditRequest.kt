/*
 * PUT request to card/{cardId} whose JSON body is the Params object serialized by toJson.
 */
package cool.blaster.api.method

import com.google.gson.annotations.SerializedName

import cool.blaster.util.toJson

class CardEditRequest(cardId: Long, params: Params) : Method<Void>("card/$cardId", "PUT") {

    init {
        setJSON(toJson(params))
    }

    /**
     * All fields default to null; whether null fields appear in the body depends on toJson's
     * serializer settings.
     */
    data class Params(

        @SerializedName("color")
        val color: Int? = null,

        @SerializedName("text")
        val text: String? = null,

        @SerializedName("order")
        val order: Int? = null,

        @SerializedName("show_nickname")
        val showInstagramNickname: Boolean? = null
    )
}
