/*
 * Builds the store screen: a collapsing app bar showing coin and star balances above two tabbed
 * pages in a ViewPager2, all inside a swipe-to-refresh layout. onViewAvailable wires everything
 * once. User actions are forwarded to StoreViewModel, and the fragment observes its LiveData for
 * loading, error and content state, one-off navigation events and the balance. A single drag
 * listener and the collapsing toolbar's scroll flags are both switched by childrenScrollable, so
 * the app bar collapses or drags only when the page content can scroll. Balance text is written
 * only after the views have a measured width, so it can pick a format that fits.
 */
package cool.blaster.ui.store

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.store.purchase.PurchaseBottomSheetDialogFragment
import cool.blaster.ui.widget.AppToolbar
import cool.blaster.ui.widget.DiamondsExchangeView
import cool.blaster.util.Formatter
import cool.blaster.util.activity
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.recyclerView
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast

class StoreFragment : Fragment() {

    private val viewModel: StoreViewModel by viewModels()
    private val tabsAdapter: StoreTabsAdapter by lazy { StoreTabsAdapter(this) }
    /**
     * One instance is shared: the AppBarLayout behavior reads it, and the childrenScrollable
     * observer flips its flag.
     */
    private val appBarDragListener = AppBarLayoutDragListener()

    override val swipeType = SwipeType.NONE

    /**
     * Back presses are handed to the view model, which may answer through navigationBack; this
     * method always returns false.
     */
    override fun onBackPressed(): Boolean {
        viewModel.onBackPressed()
        return false
    }
    override fun contentResId(): Int = cool.blaster.R.layout.fragment_store

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
            .doOnApplyWindowInsets { _, _ -> }

        // Top padding is the inset's top value plus statusBarHeight; the other three sides keep
        // their current padding.
        view.doOnApplyWindowInsets { _, padding ->
            view.setPadding(
                view.paddingLeft,
                padding.top + statusBarHeight,
                view.paddingRight,
                view.paddingBottom
            )
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setColorSchemeResources(cool.blaster.R.color.colorPrimary)

        requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
            // recyclerView is nullable, so the overscroll setting is skipped when it is absent.
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            adapter = tabsAdapter
        }

        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).apply {
            // Pull-to-refresh is allowed only while the app bar is fully expanded, which is when
            // verticalOffset is 0. The isRefreshEnabled observer below writes the same flag, so
            // whichever runs last decides.
            addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled =
                    verticalOffset == 0
            })

            // The casts require the AppBarLayout to sit in a CoordinatorLayout with an
            // AppBarLayout.Behavior. If layout has already happened, the callback is attached now;
            // otherwise it is attached on the first layout change.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                ((layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior).setDragCallback(
                    appBarDragListener
                )
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so the callback is attached only
                        // once.
                        view.removeOnLayoutChangeListener(this)
                        ((requireView().findViewById<AppBarLayout>(R.id.appBarLayout).layoutParams as CoordinatorLayout.LayoutParams).behavior
                            as AppBarLayout.Behavior).setDragCallback(appBarDragListener)
                    }
                })
            }
        }

        // Each position indexes StoreTab.values(), so the adapter must not report more pages than
        // the enum has entries, or the lookup throws.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabLayout),
            requireView().findViewById(R.id.viewPager)
        ) { tab, position ->
            when (StoreTab.values()[position]) {
                StoreTab.TASKS -> getString(cool.blaster.R.string.balance_tasks)
                StoreTab.PRODUCTS -> getString(cool.blaster.R.string.balance_products)
            }.let { value -> tab.text = value }

        }.attach()

        // With canDrag true the toolbar scrolls away and stops at its collapsed height. Flags of 0
        // pin it. Reassigning layoutParams requests a layout, which makes the new flags take
        // effect.
        viewModel.childrenScrollable.observe(this) { canDrag ->
            appBarDragListener.dragEnabled = canDrag
            requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).apply {
                layoutParams = (layoutParams as AppBarLayout.LayoutParams).apply {
                    scrollFlags =
                        if (canDrag) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                        else 0
                }
            }
        }

        requireView().findViewById<AppToolbar>(R.id.toolbar)
            .setOnNavigationClicks { viewModel.onBackPressed() }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener { viewModel.refresh() }

        requireView().findViewById<AppCompatButton>(R.id.retryBtn)
            .setOnClickListenerWithLock { viewModel.refresh() }

        requireView().findViewById<Button>(R.id.purchaseButton)
            .setOnClickListenerWithLock { viewModel.onPurchaseClicked() }
        requireView().findViewById<DiamondsExchangeView>(R.id.exchangeView).setOnClickListenerWithLock { viewModel.onExchangeClicked() }
        requireView().findViewById<ImageView>(R.id.starsHelpButton).setOnClickListenerWithLock { viewModel.onWithdrawFaqClicked() }
        requireView().findViewById<Button>(R.id.withdrawButton).setOnClickListenerWithLock { viewModel.onWithdrawClicked() }

        // A null message is ignored.
        viewModel.showErrorMsg.observe(this) { it?.let { message -> toast(message) } }
        viewModel.navigationBack.observe(this) { finish() }
        viewModel.openPurchaseDialog.observe(this) {
            PurchaseBottomSheetDialogFragment.show(
                manager = getChildFragmentManager()
            )
        }
        viewModel.openExchangeScreen.observe(this) { addFragment(WebViewFragment.newInstance(it)) }
        viewModel.openWithdrawFaqPopup.observe(this) { context.activity()?.showStarsFaqPopup() }
        // The popup needs the current star value. If balance has not been loaded yet, the event is
        // dropped with no popup.
        viewModel.openWithdrawPopup.observe(this) {
            viewModel.balance.value?.star?.value?.let { stars ->
                context.activity()?.showStarsWithdrawPopup(stars)
            }
        }

        viewModel.isLoading.observe(this) { requireView().findViewById<ProgressBar>(R.id.progressBar).isVisible = it }
        viewModel.isRetryLoading.observe(this) { requireView().findViewById<ProgressBar>(R.id.retryProgress).isVisible = it}
        viewModel.isRefreshing.observe(this) { requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = it }
        viewModel.isRefreshEnabled.observe(this) { requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = it }
        viewModel.isContentVisible.observe(this) {
            requireView().findViewById<ViewPager2>(R.id.viewPager).isVisible = it
            requireView().findViewById<TabLayout>(R.id.tabLayout).isVisible = it
        }
        viewModel.isErrorVisible.observe(this) { requireView().findViewById<View>(R.id.errorStubView).isVisible = it }

        // Each emission re-renders both balances. setCoins and setStars measure the currency
        // string with the TextView's own paint. For example, a string measuring 180px in a
        // 150px-wide view falls back to Formatter.formatNumber. The comparison is strict, so a
        // string of exactly the view width also falls back.
        viewModel.balance.observe(this) { balance ->
            // Full currency format when it fits the view, plain number format otherwise
            fun setCoins(balanceText: TextView) {
                val currency = CurrencyFormat.getFormattedCoins(balance.coin.value.toFloat())
                val paint = balanceText.paint
                val width = paint.measureText(currency)

                if (width < balanceText.measuredWidth) {
                    balanceText.text = currency
                } else {
                    balanceText.text = Formatter.formatNumber(balance.coin.value)
                }
            }

            fun setStars(balanceText: TextView) {
                val currency = CurrencyFormat.getFormattedStars(balance.star.value.toFloat())
                val paint = balanceText.paint
                val width = paint.measureText(currency)

                if (width < balanceText.measuredWidth) {
                    balanceText.text = currency
                } else {
                    balanceText.text = Formatter.formatNumber(balance.star.value)
                }
            }

            val coinsBalance = requireView().findViewById<TextView>(R.id.coinsBalanceText)
            // measuredWidth is 0 before the first layout, which would force the fallback format.
            // Formatting waits for a global layout that yields a non-zero width, then the listener
            // unregisters itself. If several balances arrive before measuring, each adds its own
            // listener, and all of them fire later.
            if (coinsBalance.measuredWidth > 0) {
                setCoins(coinsBalance)
            } else {
                coinsBalance.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (coinsBalance.measuredWidth > 0) {
                            coinsBalance.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            setCoins(coinsBalance)
                        }
                    }
                })
            }

            // The stars section is shown only for a positive star balance. The exchange view is
            // shown only above 1.
            if (balance.star.value > 0) {
                // For example, a star value of 1 shows the stars section but hides the exchange
                // view, while 5 shows both.
                requireView().findViewById<DiamondsExchangeView>(R.id.exchangeView).isVisible =
                    balance.star.value > 1
                requireView().findViewById<ConstraintLayout>(R.id.starsBalanceLayout).isVisible = true
                val starsBalance = requireView().findViewById<TextView>(R.id.starsBalanceText)
                if (starsBalance.measuredWidth > 0) {
                    setStars(starsBalance)
                } else {
                    starsBalance.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (starsBalance.measuredWidth > 0) {
                                starsBalance.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                setStars(starsBalance)
                            }
                        }
                    })
                }
            } else {
                // Both views are hidden explicitly, because an earlier balance with stars may have
                // made them visible.
                requireView().findViewById<DiamondsExchangeView>(R.id.exchangeView).isVisible = false
                requireView().findViewById<ConstraintLayout>(R.id.starsBalanceLayout).isVisible = false
            }
        }
    }

    /**
     * AppBarLayout.Behavior asks canDrag before letting the user drag the app bar directly.
     * dragEnabled starts false, so dragging is blocked until childrenScrollable reports true.
     */
    class AppBarLayoutDragListener : AppBarLayout.Behavior.DragCallback() {

        var dragEnabled = false

        override fun canDrag(appBarLayout: AppBarLayout): Boolean {
            return dragEnabled
        }

    }

    /**
     * The animation resources use the non-swipe variants, which match swipeType NONE.
     */
    override val enterAnimatorResId = cool.blaster.R.anim.screen_enter_non_swipe
    override val exitAnimatorResId = cool.blaster.R.anim.screen_exit_none_swipe
}
