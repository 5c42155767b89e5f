/*
 * Replaces three BillingClient calls under Robolectric with an in-memory record of purchases.
 * launchBillingFlow pays only for SKUs listed in paidSkus, records the purchase and hands it to
 * the client's own PurchasesUpdatedListener. queryPurchases reports the recorded purchases of a
 * SKU type, and consume removes one by its token. The companion's state is shared by all instances
 * and is cleared by the Robolectric resetter between tests.
 */
package cool.blaster.store

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.util.UUID

/**
 * Play as it answers a paying user, for the paid tests only (the billing stand-in answers unpaid): the purchase
 * flow of a SKU in [paidSkus] is paid and reported to the app, and the purchase is owned until consumed.
 */
@Implements(BillingClient::class)
class ShadowPaidBilling {
    /**
     * The BillingClient this shadow replaces; its listener field receives the reported purchases.
     */
    @RealObject private lateinit var client: BillingClient

    companion object {
        /**
         * Tests add SKUs here before a flow starts; any other SKU is answered as cancelled by the
         * user.
         */
        val paidSkus: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
        /**
         * Every access locks this list itself.
         */
        private val owned = mutableListOf<Purchase>()

        @Resetter
        @JvmStatic
        fun reset() {
            paidSkus.clear()
            synchronized(owned) { owned.clear() }
        }

        /**
         * Builds a BillingResult with the given code through its non-public constructor.
         */
        private fun result(code: Int): BillingResult =
            ReflectionHelpers.callConstructor(BillingResult::class.java, from(Int::class.java, code), from(String::class.java, ""))
    }

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The SKU details sit in a private field of the params, so they are read reflectively.
        val details = ReflectionHelpers.getField<SkuDetails>(params, "skuDetails")
        if (details.sku !in paidSkus) return result(BillingResponseCode.USER_CANCELED)
        val purchase = ReflectionHelpers.callConstructor(Purchase::class.java, from(String::class.java, details.sku),
            from(String::class.java, details.type), from(String::class.java, UUID.randomUUID().toString()))
        synchronized(owned) { owned.add(purchase) }
        // The purchase reaches the app's listener synchronously, before the OK result is returned,
        // so the app sees it within the launch call.
        ReflectionHelpers.getField<PurchasesUpdatedListener>(client, "listener").onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        return result(BillingResponseCode.OK)
    }

    @Implementation
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val list = synchronized(owned) { owned.filter { ReflectionHelpers.getField<String>(it, "skuType") == skuType } }
        return ReflectionHelpers.callConstructor(Purchase.PurchasesResult::class.java,
            from(BillingResult::class.java, result(BillingResponseCode.OK)), from(List::class.java, list))
    }

    /**
     * Example: a second consume of the same token finds nothing to remove and answers
     * ITEM_NOT_OWNED.
     */
    @Implementation
    fun consume(purchaseToken: String): Int =
        if (synchronized(owned) { owned.removeIf { it.purchaseToken == purchaseToken } }) BillingResponseCode.OK
        else BillingResponseCode.ITEM_NOT_OWNED
}
