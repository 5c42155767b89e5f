package cool.blaster.store

import android.widget.TextView
import cool.blaster.app.AccountManager
import cool.blaster.app.R
import cool.blaster.data.storage.StorageModule
import cool.blaster.stubserver.State
import cool.blaster.system.billing.BillingManager
import cool.blaster.ui.store.StoreFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Purchases that Play pays (ShadowPaidBilling): a sandbox of their own, as the billing stand-in is instrumented here. */
@Config(shadows = [ShadowPlayServices::class, ShadowPaidBilling::class],
    instrumentedPackages = ["com.facebook.soloader", "com.google.android.gms.common", "com.android.billingclient"])
class PaidStoreTest : StoreAppTest() {

    /** A new user: the app starts as a guest (so it loads no subscription prices), then the user signs in. */
    private fun startThenSignIn(): State.User {
        StorageModule.tokenStorage.clear()
        StorageModule.userStorage.clear()
        startApp()
        waitUntil("guest session") { AccountManager.userOrNull != null }
        return signIn(coins = 0)
    }

    @Test
    fun paidCoinPackIsValidatedConsumedAndCredited() {
        val u = startThenSignIn()
        ShadowPaidBilling.paidSkus.add("coins_100")
        tapCoinPack()
        waitUntil("coins credited") { synchronized(state) { u.coin == 100 } }
        waitUntil("purchase consumed") { activity.billingManager.processingInAppPurchases.isEmpty() }
        waitUntil("new balance in the store header") {
            findFragment<StoreFragment>()!!.requireView().findViewById<TextView>(R.id.coinsBalanceText).text.contains("100")
        }
    }

    /** After the coin packs were shown, subscribe buys the chosen plan (the month, preselected) and premium starts. */
    @Test
    fun subscriptionAfterCoinPacksBuysTheChosenPlan() {
        val u = startThenSignIn()
        ShadowPaidBilling.paidSkus.addAll(BillingManager.SUBS_LIST)
        openCoinPacks()
        tapSubscribe()
        waitUntil("premium") { AccountManager.isPremiumActivated }
        assertEquals(setOf(BillingManager.BLASTER_HYPER_MONTH),
            synchronized(state) { state.purchases.filter { it.get("user_id").asLong == u.id }.map { it.get("product_id").asString }.toSet() })
    }
}
