/*
 * Robolectric tests of the store, web links, in-app updates and star withdrawal, run against the
 * stub server reached through StoreAppTest. Each test seeds a user on the server, starts the app
 * and drives it by deep links and clicks. It then polls with waitUntil until the UI or the server
 * state matches. Play Services is reported present by ShadowPlayServices, so billing calls reach
 * BillingClient; the paid-billing shadow is not installed for this class.
 */
package cool.blaster.store

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import cool.blaster.app.AccountManager
import cool.blaster.app.R
import cool.blaster.ui.store.StoreFragment
import cool.blaster.ui.store.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.ui.store.StoreTab
import cool.blaster.ui.store.products.ProductsFragment
import cool.blaster.ui.store.tasks.TasksFragment
import cool.blaster.ui.subscription.HyperBlasterDialog
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import cool.blaster.ui.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull

/**
 * Only ShadowPlayServices is installed; the listed packages are instrumented so that Robolectric
 * shadows can apply to their classes.
 */
@Config(shadows = [ShadowPlayServices::class], instrumentedPackages = ["com.facebook.soloader", "com.google.android.gms.common"])
class StoreTest : StoreAppTest() {

    @Test
    fun storeDeepLinkShowsBalance() {
        signIn(coins = 250, stars = 40)
        startApp()
        openLink("https://sparkwave.example/store")
        // Polls until the coins label contains 250, so the balance has arrived from the server
        // before the stars are checked.
        waitUntil("store with balance") {
            findFragment<StoreFragment>()?.view?.findViewById<TextView>(R.id.coinsBalanceText)?.text?.toString()?.contains("250") == true
        }
        val view = findFragment<StoreFragment>()!!.requireView()
        assertTrue(view.findViewById<TextView>(R.id.starsBalanceText).text.contains("40"))
    }

    @Test
    fun webDeepLinkOpensInAppBrowser() {
        startApp()
        openLink("https://sparkwave.example/faq/coins")
        val web = findFragment<WebViewFragment>()!!.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("https://sparkwave.example/faq/coins", shadowOf(web).lastLoadedUrl)
        // A page asking for the camera is refused, not granted it silently.
        var answer = "none"
        // The chrome client is called directly with a hand-made request; answer records which of
        // its callbacks the app chose.
        shadowOf(web).webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://sparkwave.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "granted" }
            override fun deny() { answer = "denied" }
        })
        assertEquals("denied", answer)
    }

    /** K4: an update offered by Play starts the flexible flow; once downloaded, the snackbar's Restart installs it. */
    @Test
    fun downloadedUpdateOffersRestart() {
        // The fake manager reports an update; it is put into the activity's lazy appUpdateManager
        // delegate before setup() creates the activity, so the activity uses it instead of
        // building its own.
        val updates = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply { setUpdateAvailable(129) }
        controller = Robolectric.buildActivity(MainActivity::class.java)
        MainActivity::class.java.getDeclaredField("appUpdateManager\$delegate").apply { isAccessible = true }
            .set(activity, lazyOf(updates))
        controller.setup()
        idle()
        assertTrue(updates.isConfirmationDialogVisible)
        // The user and download steps of the fake, in the order a flexible update goes.
        updates.userAcceptsUpdate()
        updates.downloadStarts()
        updates.downloadCompletes()
        idle()
        click(withText(activity.window.decorView, activity.getString(R.string.toast_update_btn)))
        assertTrue(updates.isInstallSplashScreenVisible)
    }

    @Test
    fun unpaidPurchasesGrantNothing() {
        val u = signIn(coins = 0)
        startApp()
        tapCoinPack()
        tapSubscribe()
        // Fifty idle rounds let any pending callbacks and server calls settle before the server
        // state is checked.
        repeat(50) { idle() }
        // Server state is read under its lock: no coins, no premium end and no purchase row for
        // this user.
        synchronized(state) {
            assertEquals(0, u.coin)
            assertNull(u.premiumUntil)
            assertTrue(state.purchases.none { it.get("user_id").asLong == u.id })
        }
        assertFalse(AccountManager.isPremiumActivated)
    }

    /**
     * Switches the store's pager to the tab, then returns the titles of the first resumed page of
     * the matching type once its list shows any.
     */
    private fun storeTabTexts(tab: StoreTab): List<String> {
        val store = openStore()
        store.requireView().findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).currentItem = tab.ordinal
        var texts = emptyList<String>()
        waitUntil("$tab list") {
            val page = store.childFragmentManager.fragments.firstOrNull {
                // The tasks tab's page is a TasksFragment; every other tab is matched as a
                // ProductsFragment.
                it.isResumed && (if (tab == StoreTab.TASKS) it is TasksFragment else it is ProductsFragment)
            }
            // The page's view may itself be the list, or contain it under the tab's list id.
            val list = page?.view?.let { v -> (v as? RecyclerView) ?: v.findViewById(if (tab == StoreTab.TASKS) R.id.tasksRecyclerView else R.id.productsRecyclerView) }
            texts = list?.let { rv -> (0 until rv.childCount).flatMap { i ->
                listOfNotNull(rv.getChildAt(i).findViewById<TextView>(R.id.titleText)?.text?.toString()) } } ?: emptyList()
            texts.isNotEmpty()
        }
        return texts
    }

    @Test
    fun productsTabListsProductsAndPremiumPriceOpensHyperBlaster() {
        signIn(coins = 50)
        startApp()
        assertTrue(storeTabTexts(StoreTab.PRODUCTS).contains("Rewind"))
        val products = findFragment<StoreFragment>()!!.childFragmentManager.fragments.filterIsInstance<ProductsFragment>().first()
        val rv = products.requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<View>(R.id.premiumPriceText) }.first().performClick()
        // Clicking a premium price must bring up a HyperBlasterDialog that is showing.
        waitUntil("HyperBlaster dialog") { ShadowDialog.getLatestDialog()?.let { it is HyperBlasterDialog && it.isShowing } == true }
    }

    @Test
    fun tasksTabListsServerTasks() {
        signIn(coins = 0)
        startApp()
        // The server's tasks, in exactly this order.
        assertEquals(listOf("Daily check-in", "Share to Instagram"), storeTabTexts(StoreTab.TASKS))
    }

    @Test
    fun withdrawStarsOpensWithdrawPage() {
        val u = signIn(coins = 0, stars = 2000)
        startApp()
        // Waits for the app's balance to hold the 2000 stars before the withdraw button is used.
        waitUntil("balance") { AccountManager.balance.star.value == 2000 }
        openStore().requireView().findViewById<View>(R.id.withdrawButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700)) // the click lock's 600 ms
        val sheet = ShadowDialog.getLatestDialog()
        // 2000 stars show as 20 dollars on the sheet, the same conversion the page below states.
        assertTrue(sheet.findViewById<TextView>(R.id.balance).text.contains("= $20"))
        sheet.findViewById<View>(R.id.ctaBtn).performClick()
        waitUntil("withdraw page") { findFragment<WebViewFragment>()?.view != null }
        val url = shadowOf(findFragment<WebViewFragment>()!!.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The URL carries the user id, the full star balance and the currency.
        assertTrue(url, url.contains("withdraw_link?user_id=${u.id}&balance=2000&currency=USD"))
        // Fetches the loaded page over the network and checks its conversion text.
        assertTrue(java.net.URL(url).readText().contains("2000 stars = 20.00 USD"))
    }
}
