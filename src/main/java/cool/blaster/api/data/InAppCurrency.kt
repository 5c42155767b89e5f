/*
 * Gson fills the product id, amount and currency; getAmount combines the two private values
 * through Amount.ofCurrency.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class InAppCurrency(
    @SerializedName("product_id")
    val id: String,
    @field:SerializedName("amount")
    private val _amount: Int,
    @SerializedName("currency")
    private val _currency: Amount.Currency
) {
    fun getAmount() = Amount.ofCurrency(_amount, _currency)
}
