/*
 * Builds a live list of in-app currency products by merging SKU details, the SKUs of purchases
 * still processing, and the store's priced currencies. combine waits until each source has emitted
 * once, then re-merges whenever any source emits.
 */
package cool.blaster.domain.interactors.purchases

import cool.blaster.app.StoreManager
import cool.blaster.domain.entity.InAppProduct
import cool.blaster.domain.mergeInAppCurrencyWithSkuDetailsList
import cool.blaster.system.billing.BillingManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

internal class ChangesInAppCurrencyPurchasesInteractor(
    private val storeManager: StoreManager,
    private val billingManager: BillingManager
) {

    fun execute(): Flow<List<InAppProduct.Currency>> {
        return combine(
            billingManager.skuDetailsListChanges(),
            billingManager.processingInAppPurchasesChanges().map { it.map { purchase -> purchase.sku } },
            storeManager.inAppCurrenciesChanges()
        ) { skuDetailsList, processingCurrencyIds, currenciesWithPrice ->
            mergeInAppCurrencyWithSkuDetailsList(
                skuDetailsList,
                processingCurrencyIds,
                currenciesWithPrice
            )
        }
            .filterNotNull()
    }
}
