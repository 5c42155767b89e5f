/*
 * Wraps the gift list under the JSON key gifts.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class GiftsResponse(
    @SerializedName("gifts")
    val gifts: List<GiftData>
)
