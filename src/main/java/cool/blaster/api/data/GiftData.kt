/*
 * Maps one gift from JSON, binding each property to its key by annotation. The raw price and
 * currency stay private and are joined into an Amount on read. priceTo is read through
 * AmountAdapter and otherwise defaults to a Star amount of the raw price. Badges may be null.
 */
package cool.blaster.api.data

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import cool.blaster.data.json.adapters.AmountAdapter
import cool.blaster.ui.common.list.Identity

data class GiftData(
    @SerializedName("id")
    override val id: Long,
    @SerializedName("type")
    val type: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("gradient")
    val gradient: GradientData,
    @SerializedName("icon")
    val iconUrl: String,
    @SerializedName("price")
    private val _price: Int,
    @SerializedName("currency")
    private val _currency: Amount.Currency,
    @SerializedName("style")
    val style: GiftStyle,
    @SerializedName("badges")
    val badges: List<Badge>?,
    @SerializedName("loop_count")
    val loopCount: Int,
    @SerializedName("price_to")
    @JsonAdapter(AmountAdapter::class)
    val priceTo: Amount.Star = Amount.Star(_price)
) : Identity {

    data class Badge(
        @SerializedName("text")
        val text: String,
        @SerializedName("color_from")
        val backgroundColorFrom: String,
        @SerializedName("color_to")
        val backgroundColorTo: String,
        @SerializedName("text_color")
        val textColor: String
    )

    /**
     * Built anew on every read, so it always reflects the two private fields.
     */
    val price: Amount
        get() = Amount.ofCurrency(_price, _currency)
}
