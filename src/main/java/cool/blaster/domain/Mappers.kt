/*
 * Builds currency products for sale from Play Billing SKU details. It drops SKUs still being
 * processed, pairs each remaining SKU with the currency of the same id, and discards SKUs that
 * have no matching currency.
 */
package cool.blaster.domain

import com.android.billingclient.api.SkuDetails
import cool.blaster.api.data.InAppCurrency
import cool.blaster.domain.entity.InAppProduct

fun mergeInAppCurrencyWithSkuDetailsList(
    skuDetailsList: List<SkuDetails>,
    processingSkuIds: List<String>,
    currencyPurchases: List<InAppCurrency>
): List<InAppProduct.Currency> =
    skuDetailsList
        .filter { details -> !processingSkuIds.contains(details.sku) }
        .mapNotNull { details ->
             currencyPurchases.find { currency -> currency.id == details.sku }
                 ?.let { currency -> currency to details }
        }
        .map { (currency, details) ->
            InAppProduct.Currency(
                id = details.sku,
                price = details.priceAmountMicros / 1_000_000.0,
                priceCurrencyCode = details.priceCurrencyCode,
                amount = currency.getAmount()
            )
        }
