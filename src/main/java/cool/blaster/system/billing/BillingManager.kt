/*
 * Wraps the Play Billing client so callers can connect on demand, load purchases and product
 * details, start a purchase and consume it, all as suspend calls or flows. Query results are kept
 * in InMemoryStorage-backed properties, and their changes are exposed as flows for observers. The
 * client is built lazily from the attached activity, so attach must come before any billing call,
 * and destroy ends the connection and drops the activity. Every purchase update from Play goes to
 * the one callback set by the latest launchPurchaseFlow and then triggers a re-query of both
 * purchase caches.
 */
package cool.blaster.system.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import cool.blaster.app.AccountManager
import cool.blaster.app.Application
import cool.blaster.data.storage.InMemoryStorage
import cool.blaster.data.storage.storageProperty
import cool.blaster.util.logd
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BillingManager : PurchasesUpdatedListener {

    /**
     * Turns a billing response code into a typed failure. USER_CANCELED always maps to the
     * singleton UserCanceled, so callers can test it with `is`; every other code becomes an
     * OtherException that keeps the code and debug message.
     */
    sealed class BillingException(val errorCode: Int, message: String = "")
        : IllegalStateException(message) {
        companion object {
            fun createException(errorResult: BillingResult): BillingException {
                return createException(
                    errorResult.responseCode,
                    errorResult.debugMessage
                )
            }

            /**
             * For USER_CANCELED the message is dropped. Any other code, including OK, yields an
             * OtherException.
             */
            fun createException(code: Int, message: String = ""): BillingException {
                return when (code) {
                    BillingResponseCode.USER_CANCELED -> {
                        UserCanceled
                    }
                    else -> {
                        OtherException(code, message)
                    }
                }
            }
        }

        object UserCanceled : BillingException(BillingResponseCode.USER_CANCELED)

        class OtherException(code: Int, message: String) : BillingException(code, message)
    }

    companion object {
        const val BLASTER_HYPER_HALF_YEAR = "blaster.hyper.halfyear.1"
        const val BLASTER_HYPER_MONTH = "blaster.hyper.month.1"
        const val BLASTER_HYPER_WEEK = "blaster.hyper.week.1"

        val SUBS_LIST = listOf(
            BLASTER_HYPER_HALF_YEAR,
            BLASTER_HYPER_MONTH,
            BLASTER_HYPER_WEEK
        )

        fun checkPlayServices(): Boolean {
            return GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(Application.context!!) == ConnectionResult.SUCCESS
        }

        fun getParsedPrice(price: String): String {
            return price
                .replace(".00 ", " ")
                .replace(",00\u00a0", "")
                .replace(".00", "")
        }

        /**
         * Worked example: "149,00 RUB" becomes " RUB" after the first regex, then "RUB" after
         * trimming, then the ruble sign. "$4.99" ends as "$".
         */
        fun extractCurrencyCode(priceString: String): String {
            // leave only symbols
            var result = priceString.replace("[0-9,]".toRegex(), "")
            // Digits are already gone at this point, so this pass only removes dots.
            result = result.replace("[0-9.]".toRegex(), "")
            result = result.trim()

            // show rubles as the ruble sign
            result = result.replace("RUB", "\u20BD")
            return result
        }
    }

    /**
     * Built once, on first access, through the activity getter. Touching it before attach
     * therefore throws. destroy ends the connection but does not reset this lazy value.
     */
    private val client by lazy {
        val builder = BillingClient.newBuilder(activity)
        builder.enablePendingPurchases()
        // Routes every purchase update from Play to onPurchasesUpdated below.
        builder.setListener(this)
        builder.build()
    }

    private val skuDetailsByIdStorage = InMemoryStorage<Map<String, SkuDetails>>()
    /**
     * Holds the details from every querySkuDetails call merged together and keyed by sku.
     * launchPurchaseFlow(skuId) looks products up here.
     */
    internal var skuDetailsById: Map<String, SkuDetails> by storageProperty(
        skuDetailsByIdStorage,
        emptyMap()
    )
        private set

    /**
     * Builds a new list from the current map on each read.
     */
    val skuDetailsList get() = skuDetailsById.values.toList()

    private val processingSubscriptionPurchasesStorage = InMemoryStorage<List<Purchase>>()
    /**
     * Holds the last non-null purchase list returned for the SUBS type. It is replaced whole,
     * never merged.
     */
    var processingSubscriptionPurchases: List<Purchase> by storageProperty(
        processingSubscriptionPurchasesStorage,
        emptyList()
    )
        private set

    private val processingInAppPurchasesStorage = InMemoryStorage<List<Purchase>>()
    var processingInAppPurchases: List<Purchase> by storageProperty(
        processingInAppPurchasesStorage,
        emptyList()
    )
        private set

    /**
     * Held weakly so the manager does not keep the activity alive. The getter below throws
     * IllegalStateException once the reference is cleared or was never set.
     */
    private var activityRef: WeakReference<Activity>? = null

    private val activity: Activity
        get() {
            return activityRef?.get()
                ?: error("BillingManager not attached to activity")
        }

    /**
     * Besides storing the activity, this starts the background refresh of both purchase caches.
     */
    fun attach(activity: Activity) {
        this.activityRef = WeakReference(activity)
        updateAllProcessingPurchasesAsync()
    }

    fun skuDetailsListChanges(): Flow<List<SkuDetails>> {
        return skuDetailsByIdStorage
            .changesNotNull()
            .map { it.values.toList() }
    }

    fun processingSubscriptionPurchasesChanges(): Flow<List<Purchase>> {
        return processingSubscriptionPurchasesStorage.changesNotNull()
    }

    /**
     * The predicate runs on every emitted list, so observers see only matching in-app purchases.
     */
    fun processingInAppPurchasesChanges(
        filter: (Purchase) -> Boolean = { true }
    ): Flow<List<Purchase>> {
        return processingInAppPurchasesStorage.changesNotNull().map { it.filter(filter) }
    }

    /**
     * Only one callback exists at a time. Each collection of launchPurchaseFlow(skuId) replaces
     * it, and nothing here resets it to null.
     */
    private var onPurchasesUpdated: ((BillingResult, List<Purchase>?) -> Unit)? = null

    /**
     * The pending purchase flow is told first. The caches are refreshed afterwards, whatever the
     * result.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        onPurchasesUpdated?.invoke(billingResult, list)
        updateAllProcessingPurchasesAsync()
    }

    /**
     * A non-OK code throws before the cache is touched. A null purchase list leaves the cache
     * unchanged and returns an empty list.
     */
    suspend fun queryPurchases(skuType: String): List<Purchase> {
        connectIfNeeded()
        val purchasesResult = client.queryPurchases(skuType)
        if (purchasesResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingException.createException(purchasesResult.responseCode)
        }
        purchasesResult.purchasesList?.let {
            updatePurchaseCache(skuType, it)
        }
        return purchasesResult.purchasesList ?: emptyList()
    }

    suspend fun queryProcessingInAppPurchases(): List<Purchase> {
        return queryPurchases(BillingClient.SkuType.INAPP)
    }

    suspend fun queryProcessingSubscriptionPurchases(): List<Purchase> {
        return queryPurchases(BillingClient.SkuType.SUBS)
    }

    /**
     * A non-OK result throws and leaves the cache as it was.
     */
    suspend fun querySkuDetails(skuType: String, skuList: List<String>): List<SkuDetails> {
        connectIfNeeded()

        val params = SkuDetailsParams.newBuilder()
            .setType(skuType)
            .setSkusList(skuList)
            .build()

        val skuDetailsResult = client.querySkuDetails(params)
        val skuDetailsBillingResult = skuDetailsResult.billingResult
        val skuDetailsList = skuDetailsResult.skuDetailsList

        if (skuDetailsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingException.createException(skuDetailsBillingResult)
        }

        // Merges rather than replaces. With a cache of {A} and a response of [A', B], the cache
        // becomes {A', B}. Skus missing from a response stay cached.
        skuDetailsById = skuDetailsById.toMutableMap().apply {
            skuDetailsList?.forEach {
                set(it.sku, it)
            }
        }

        return skuDetailsList ?: emptyList()
    }

    suspend fun queryInAppSkuDetails(skuList: List<String>): List<SkuDetails> {
        return querySkuDetails(BillingClient.SkuType.INAPP, skuList)
    }

    suspend fun querySubscriptionSkuDetails(skuList: List<String>): List<SkuDetails> {
        return querySkuDetails(BillingClient.SkuType.SUBS, skuList)
    }

    /**
     * Cold flow: the lookup and the launch run on each collection, and a sku that no earlier
     * querySkuDetails loaded fails with "sku details not found". An OK update with a matching
     * purchase emits that purchase and keeps the flow open. A cancel closes it with UserCanceled.
     * An OK update with no matching sku closes it with OtherException(OK).
     */
    fun launchPurchaseFlow(skuId: String): Flow<Purchase> = callbackFlow {
        val skuDetails = skuDetailsById[skuId]
            ?: error("sku details not found")
        onPurchasesUpdated = { billingResult, list ->
            val purchase = list?.firstOrNull { it.sku == skuId }
            if (purchase != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                trySend(purchase)
            } else {
                close(BillingException.createException(billingResult))
            }
        }
        // If the billing UI cannot be launched, the flow ends with that exception instead of
        // waiting for a callback that may never come.
        try {
            launchPurchaseFlow(skuDetails)
        } catch (e: Exception) {
            close(e)
        }
        // Keeps the flow open until a callback closes it or the collector cancels. The callback
        // set above stays in place afterwards.
        awaitClose {
        }
    }

    /**
     * Returns once the purchase screen is shown. The purchase outcome arrives later through
     * onPurchasesUpdated, not here.
     */
    suspend fun launchPurchaseFlow(details: SkuDetails) {
        connectIfNeeded()

        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(details)
            .build()

        val result = client.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingException.createException(result)
        }
    }

    /**
     * A failed consume throws before the purchase caches are refreshed.
     */
    suspend fun consumePurchase(purchase: Purchase) {
        connectIfNeeded()

        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        val billingResult = client.consumePurchase(params).billingResult
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingException.createException(billingResult)
        }
        logd(message = "purchase consumed. purchase: $purchase")

        updateAllProcessingPurchasesAsync()
    }

    /**
     * Reading client.isReady builds the client if it was never used, which needs an activity that
     * is still attached.
     */
    fun destroy() {
        if (client.isReady) {
            client.endConnection()
        }
        this.activityRef = null
    }

    /**
     * Sku types other than INAPP and SUBS are ignored.
     */
    private fun updatePurchaseCache(skuType: String, list: List<Purchase>) {
        when (skuType) {
            BillingClient.SkuType.INAPP -> {
                processingInAppPurchases = list
            }
            BillingClient.SkuType.SUBS -> {
                processingSubscriptionPurchases = list
            }
        }
    }

    /**
     * Suspends until the setup callback runs. On success it resumes with the OK code. On a setup
     * error it throws the mapped exception, and on a disconnect before setup it throws
     * SERVICE_DISCONNECTED. The listener stays with the client afterwards. The isActive checks and
     * runCatching stop a later disconnect callback from resuming an already finished continuation.
     */
    suspend fun connectService(): Int {
        return suspendCancellableCoroutine { continuation ->
            val listener = object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if (continuation.isActive) {
                            runCatching {
                                continuation.resume(billingResult.responseCode) { continuation.resumeWithException(it) }
                            }
                        }
                    } else {
                        if (continuation.isActive) {
                            runCatching {
                                continuation.resumeWithException(
                                    BillingException.createException(
                                        billingResult
                                    )
                                )
                            }
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive) {
                        runCatching {
                            continuation.resumeWithException(
                                BillingException.createException(
                                    BillingResponseCode.SERVICE_DISCONNECTED
                                )
                            )
                        }
                    }
                }
            }

            client.startConnection(listener)
        }
    }

    /**
     * The CancellationException makes a missing Play Services look like coroutine cancellation
     * rather than an error to callers. The connection is only started when the client is not
     * ready.
     */
    suspend fun connectIfNeeded() {
        if (!checkPlayServices()) {
            throw CancellationException()
        }
        if (!client.isReady) {
            connectService()
        }
    }

    /**
     * Each call starts a new collector in GlobalScope that is not tied to any lifecycle. On every
     * true value from authChanges it queries in-app and then subscription purchases. Any exception
     * is swallowed, so a failed in-app query skips the subscription query for that value.
     */
    private fun updateAllProcessingPurchasesAsync() {
        GlobalScope.launch {
            AccountManager.authChanges().filter { it }.collect {
                try {
                    queryProcessingInAppPurchases()
                    queryProcessingSubscriptionPurchases()
                } catch (e: Exception) {
                }
            }
        }
    }

}
