/*
 * Turns each currency list emitted by the store into in-app currency products combined with
 * billing data. For every emission it asks billing for SKU details of the currency ids and for the
 * SKUs of purchases still processing. It then passes both, with the original list, to
 * mergeInAppCurrencyWithSkuDetailsList, and both billing queries run again on each new emission.
 */
package cool.blaster.domain.interactors.purchases

import cool.blaster.app.StoreManager
import cool.blaster.domain.entity.InAppProduct
import cool.blaster.domain.mergeInAppCurrencyWithSkuDetailsList
import cool.blaster.system.billing.BillingManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Suppress("MemberVisibilityCanBePrivate")

class LoadInAppCurrencyPurchasesInteractor(
    private val storeManager: StoreManager,
    private val billingManager: BillingManager
) {

    fun execute(): Flow<List<InAppProduct.Currency>> = storeManager.loadInAppCurrencies().map { currencyList ->
        val subscriptionIds: List<String> = currencyList.map { it.id }
        val queryInAppSkuDetails =
            billingManager.queryInAppSkuDetails(subscriptionIds)

        val processingSubscription = billingManager.queryProcessingInAppPurchases()
        val processingSubscriptionSkus: List<String> =
            processingSubscription.map { it.sku }

        val merged = mergeInAppCurrencyWithSkuDetailsList(queryInAppSkuDetails, processingSubscriptionSkus, currencyList)
        merged
    }

}
