/*
 * Holds the from and to strings of a gradient, as read from JSON.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class GradientData(
    @SerializedName("from")
    val from: String,
    @SerializedName("to")
    val to: String
)
