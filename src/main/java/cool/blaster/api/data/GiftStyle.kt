/*
 * Lists the gift display styles. Each constant is matched to its JSON string by its
 * SerializedName, so renaming a constant keeps the wire value.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

enum class GiftStyle {
    @SerializedName("basic")
    BASIC,

    @SerializedName("full_width")
    FULL_WIDTH,

    @SerializedName("full_width_bottom")
    FULL_WIDTH_BOTTOM,

    @SerializedName("fill")
    FILL,

    @SerializedName("center_70")
    CENTER_70,

    @SerializedName("constellation")
    CONSTELLATION,

    @SerializedName("rain")
    RAIN
}
