package cool.blaster.store

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.AppTest
import cool.blaster.app.R
import cool.blaster.stubserver.State
import cool.blaster.system.billing.BillingManager
import cool.blaster.ui.store.StoreFragment
import cool.blaster.ui.store.purchase.PurchaseBottomSheetDialogFragment
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the store tests: a buyer on the server, the store, the coin packs and the HyperBlaster dialog. */
abstract class StoreAppTest : AppTest() {

    /** A signed-in user on the server, with the app holding its session as after a login. */
    fun signIn(coins: Int, stars: Int = 0): State.User {
        val u = synchronized(state) {
            state.newUser("Buyer", "male", null, false).also {
                state.link(it, "phone", "+1555777" + it.id, "+1555777" + it.id, "+1555777" + it.id)
                it.coin = coins
                it.star = stars
            }
        }
        signIn(u.id)
        return u
    }

    fun openLink(link: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idle()
    }

    fun openStore(): StoreFragment {
        openLink("https://sparkwave.example/store")
        waitUntil("store") { findFragment<StoreFragment>()?.view != null }
        return findFragment()!!
    }

    /** Opens the coins sheet from the store's buy button; returns its list of packs. */
    fun openCoinPacks(): RecyclerView {
        openStore().requireView().findViewById<View>(R.id.purchaseButton).performClick()
        waitUntil("coin packs") {
            findFragment<PurchaseBottomSheetDialogFragment>()?.view?.findViewById<RecyclerView>(R.id.purchasesRecyclerView)
                ?.childCount ?: 0 >= 2
        }
        return findFragment<PurchaseBottomSheetDialogFragment>()!!.requireView().findViewById(R.id.purchasesRecyclerView)
    }

    /** Taps the 100-coin pack of the coins sheet. */
    fun tapCoinPack() {
        val list = openCoinPacks()
        val item = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.amountText).text.contains("100") }
        item.performClick()
    }

    private fun subscriptionPricesKnown() = activity.billingManager.skuDetailsById.keys.containsAll(BillingManager.SUBS_LIST)

    /** Opens the HyperBlaster dialog as the app's upsells do and taps its subscribe button (a tap before the prices are known loads them). */
    fun tapSubscribe() {
        activity.showHyperBlasterDialog()
        val subscribe = ShadowDialog.getLatestDialog().findViewById<View>(R.id.gotItBtn)
        if (!subscriptionPricesKnown()) {
            click(subscribe)
            waitUntil("subscription prices") { subscriptionPricesKnown() }
        }
        click(subscribe)
    }
}
