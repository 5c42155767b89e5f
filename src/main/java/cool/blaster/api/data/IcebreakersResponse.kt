/*
 * Wraps the icebreaker list read from the JSON key icebreakers.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class IcebreakersResponse(
    @SerializedName("icebreakers")
    val items: List<Icebreaker>
)
