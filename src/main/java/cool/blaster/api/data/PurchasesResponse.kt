package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

/**
 * In-app currency purchases
 */
data class PurchasesResponse(
        @SerializedName("purchases") val currencyPurchases: List<InAppCurrency>
)
