// Stand-in for Google Play Billing 3 KTX (com.android.billingclient:billing-ktx): see BillingClient.
package com.android.billingclient.api

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

/**
 * Always OK, at once, here; the library suspends until Play replies.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK, ""), skuDetails(params))

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    ConsumeResult(BillingResult(consume(params.purchaseToken), ""), params.purchaseToken)
