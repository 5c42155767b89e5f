/*
 * Models purchasable products as a sealed hierarchy; a currency pack adds the amount bought to the
 * shared id and price.
 */
package cool.blaster.domain.entity

import cool.blaster.api.data.Amount

sealed class InAppProduct {
    abstract val id: String
    abstract val price: Double
    abstract val priceCurrencyCode: String

    data class Currency(
        override val id: String,
        override val price: Double,
        override val priceCurrencyCode: String,
        val amount: Amount
    ) : InAppProduct()
}
