/*
 * Runs the app's startup sequence as one suspend call. It first sets a default for the
 * stream-tutorial flag, then loads the config and then the unseen notification count. Each of
 * those two steps is retried with delays, and its errors are logged and swallowed. Each collect
 * suspends until its flow ends, so the steps run strictly in order. It then handles purchased
 * in-app items: unacknowledged ones are validated with the store, and successful validations are
 * reported to analytics.
 */
package cool.blaster.domain.interactors

import androidx.core.os.bundleOf
import com.android.billingclient.api.Purchase
import cool.blaster.app.AccountManager
import cool.blaster.app.ConfigManager
import cool.blaster.app.NotificationCenterManager
import cool.blaster.app.StoreManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.system.billing.BillingManager
import cool.blaster.util.fbLogger
import cool.blaster.util.logAppsFlyerEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import java.math.BigDecimal
import java.util.Currency
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry

class StartUpInteractor(private val accountManager: AccountManager,
                        private val storeManager: StoreManager,
                        private val billingManager: BillingManager,
                        private val configManager: ConfigManager,
                        private val notificationCenterManager: NotificationCenterManager) {

    suspend fun execute() {
        // A default is written only when no value is stored yet, so an existing flag is never
        // overwritten; authorized users get true.
        if(StorageModule.isStreamTutorialSeen.valueOrNull == null) {
            StorageModule.isStreamTutorialSeen.value = accountManager.isAuthorized()
        }
        configManager.loadConfig()
                .catchAndRetry("fail to load config")
                .collect()

        notificationCenterManager.loadUnseenCount()
                .catchAndRetry("fail to load notifications unseen count")
                .collect()

        // Only purchases in the PURCHASED state pass the filter, and flatMapMerge splits each
        // emitted list into single purchases.
        billingManager.processingInAppPurchasesChanges { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .flatMapMerge { it.asFlow() }
                .onEach { purchase ->
                    if(!purchase.isAcknowledged)
                        // Analytics is sent only for unacknowledged purchases that the store
                        // reports as valid.
                        if(storeManager.validatePurchase(purchase.sku, purchase.purchaseToken)) {
                            sendPurchaseToAnalytics(purchase)
                        }
                    // This call sits outside the if, so every purchase is consumed, acknowledged
                    // or not and whatever the validation result.
                    billingManager.consumePurchase(purchase)
                }
                .catch { loge(this, message = "fail validate purchase", throwable = it) }
                .collect()
    }

    private fun sendPurchaseToAnalytics(purchase: Purchase) {
        // If no loaded SKU details match the purchase, nothing is logged. Micros are divided by a
        // million, so 1990000 becomes 1.99.
        billingManager.skuDetailsList.find { it.sku == purchase.sku }?.let { skuDetails ->
            (skuDetails.priceAmountMicros / 1000000.0).let { amount ->
                logAppsFlyerEvent(
                        name = "af_purchase",
                        params = mapOf(
                                "af_revenue" to amount,
                                "af_content_type" to "product",
                                "af_content_id" to purchase.sku,
                                "af_currency" to skuDetails.priceCurrencyCode
                        )
                )
                // The SKU is passed as product_id alongside the amount and currency.
                bundleOf("product_id" to purchase.sku).let { params ->
                    fbLogger.logPurchase(BigDecimal.valueOf(amount),
                            Currency.getInstance(skuDetails.priceCurrencyCode), params)

                    logd(this, "Analytics",
                            "FB event purchase. Amount: $amount; Currency code: ${skuDetails.priceCurrencyCode}, params: $params")
                }
            }
        }

    }

    /**
     * retry runs a failing step again, up to RETRIES_COUNT times; catch then logs the last error
     * and ends the flow normally, so execute moves on to the next step instead of throwing.
     */
    private fun <T> Flow<T>.catchAndRetry(logMessage: String): Flow<T> =
            retry(RETRIES_COUNT) {
                        // Every failure is logged before the next attempt.
                        loge(this@catchAndRetry, message = logMessage, throwable = it)
                        delay(RETRY_DELAY_MILLIS)
                        // Returning true makes every error retryable. With a 5-second delay, a
                        // step that keeps failing waits about 25 seconds before catch ends it.
                        true
                    }
                    .catch { loge(this, message = logMessage, throwable = it) }

    companion object {
        /**
         * These are retries after the first attempt, so a step can run up to six times.
         */
        private const val RETRIES_COUNT = 5L
        private const val RETRY_DELAY_MILLIS = 5_000L
    }
}
