/*
 * Carries one purchase row's data: price with its currency code, amount, and a loading flag.
 */
package cool.blaster.ui.store.purchase

import cool.blaster.api.data.Amount
import cool.blaster.ui.common.list.Identity

class CurrencyPurchaseListItem(
    override val id: String,
    val price: Double,
    val priceCurrencyCode: String,
    val amount: Amount,
    val isLoading: Boolean
) : Identity
