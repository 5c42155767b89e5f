/*
 * Product entry read by Gson, where SerializedName binds each field and enum constant to the
 * lowercase JSON name.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class ProductData(
        @SerializedName("id") val id: Int,
        @SerializedName("type") val type: Type,
        @SerializedName("status") val status: Status,
        @SerializedName("price") val price: Int,
        @SerializedName("premium_price") val premiumPrice: Int?,
        @SerializedName("description") val description: String,
        @SerializedName("title") val title: String,
        @SerializedName("icon") val icon: String
) {
    enum class Status {
        @SerializedName("active") ACTIVE,
        @SerializedName("inactive") INACTIVE
    }

    enum class Type {
        @SerializedName("rewind") REWIND
    }
}
