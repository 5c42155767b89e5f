/*
 * Hosts the main screen: a pager with one child fragment per MainPage, a tab bar bound to it, and
 * a camera button. When the pager comes to rest on a page, a queued task tells each child page
 * whether it is selected or unselected. A second pager listener sends the screen name and logs tab
 * switches. Two NotificationCenter events let other code change the selected page or the tab bar
 * alpha; observers are added when the view is ready and removed before it is destroyed.
 */
package cool.blaster.ui.main

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import cool.blaster.app.AccountManager
import cool.blaster.app.AppFragmentPage
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.app.VibrateUtils
import cool.blaster.app.sendScreenName
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.BlasterViewPager
import cool.blaster.util.activity
import cool.blaster.util.addFragment
import cool.blaster.util.logEvent
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import java.util.Locale

class MainFragment :
    Fragment(),
    NotificationCenter.NotificationCenterDelegate {

    /**
     * Reads and writes the pager's position through the MainPage ordinal, so pager positions and
     * enum order must stay aligned; e.g. currentItem 2 reads as CHAT. Requires the view, so it
     * throws before the view exists or after it is destroyed.
     */
    var currentPage: MainPage
        get() {
            val pages = MainPage.values()
            val pager = requireView().findViewById<BlasterViewPager>(R.id.mainPager)
            val currentPage = pager.currentItem
            return pages[currentPage]
        }
        set(page) {
            val pager = requireView().findViewById<BlasterViewPager>(R.id.mainPager)
            // The tabTo notification posted next also reaches this fragment's own observer, which
            // sets the same item again.
            pager.currentItem = page.ordinal
            // tabTo: select main page
            NotificationCenter.postNotificationUI(NotificationCenter.tabTo, page.ordinal)
        }

    override fun contentResId(): Int {
        return cool.blaster.R.layout.main_fragment
    }

    override val swipeType: SwipeType
        get() = SwipeType.NONE

    companion object {
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }

    /**
     * Any id other than the two handled here is ignored.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        when (id) {
            // select main page
            NotificationCenter.tabTo -> {
                // Notification tabTo must carry an Int ordinal as its first argument; any other
                // type throws ClassCastException here.
                val page = args[0] as Int
                requireView().findViewById<BlasterViewPager>(R.id.mainPager).currentItem = page
            }

            // main tabs alpha
            NotificationCenter.hideTabAnimation -> {
                // Notification hideTabAnimation must carry a Float, used directly as the tab bar
                // alpha.
                val progress = args[0] as Float
                requireView().findViewById<MainTabsView>(R.id.mainTabs).alpha = progress
            }
        }
    }

    /**
     * Keeps the last selected position so that a tab switch is logged only when the page really
     * changes.
     */
    inner class TabsAnalyticsListener(
        var previousPage: Int
    ) : ViewPager.OnPageChangeListener {
        @Suppress("EmptyFunctionBlock")
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        private fun getTabNameByPosition(index: Int): String {
            return when (index) {
                MainPage.LIVE.ordinal -> "Live"
                MainPage.FEED.ordinal -> "Feed"
                MainPage.CHAT.ordinal -> "Chat"
                MainPage.PROFILE.ordinal -> "Profile"
                else -> "Undefined"
            }
        }

        /**
         * Fixed English locale keeps the logged names the same on every device locale.
         */
        private fun getAnalTabNameByPosition(index: Int): String {
            return getTabNameByPosition(index).lowercase(Locale.ENGLISH)
        }

        override fun onPageSelected(position: Int) {
            // The screen name is sent on every selection, even when the position equals
            // previousPage.
            this@MainFragment.sendScreenName(getTabNameByPosition(position))

            if (previousPage != position) {
                // E.g. moving from position 1 to 3 logs from "feed" to "profile"; positions
                // outside the enum log "undefined".
                logEvent("tab_switch", mapOf(
                    "from" to getAnalTabNameByPosition(previousPage),
                    "to" to getAnalTabNameByPosition(position)
                ))
            }
            activity?.let { activity(it) }?.updateFeedCard()

            VibrateUtils.start()
            // Updated last so the comparison above uses the page selected before this one.
            previousPage = position
        }

        @Suppress("EmptyFunctionBlock")
        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Tells every child that is an AppFragmentPage whether its position matches the current page;
     * other child fragments are skipped.
     */
    private val updatePagesStateRunnable = Runnable {
        childFragmentManager.fragments.forEach {
            val fragment = it as? AppFragmentPage
            if (fragment != null) {

                if (fragment.position == currentPage.ordinal) {
                    fragment.onPageSelected()
                } else {
                    fragment.onPageUnselected()
                }
            }
        }
    }

    private val onPageChangeCallback = object : ViewPager.SimpleOnPageChangeListener() {

        // True while the pager is dragging or settling, i.e. in any state other than idle.
        private var isScrollDragging = false

        // During a swipe the pager is usually still settling here, so the update is skipped and
        // runs later when the state returns to idle.
        override fun onPageSelected(position: Int) {
            updatePagesState()
        }

        override fun onPageScrollStateChanged(state: Int) {
            isScrollDragging = state != ViewPager.SCROLL_STATE_IDLE

            updatePagesState()
        }

        private fun updatePagesState() {
            if (!isScrollDragging) {
                // Removing before posting keeps at most one pending run, so several calls in one
                // frame lead to a single update.
                view?.handler?.removeCallbacks(updatePagesStateRunnable)
                view?.handler?.post(updatePagesStateRunnable)
            }
        }
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        val pager = requireView().findViewById<BlasterViewPager>(R.id.mainPager)

        pager.addOnPageChangeListener(onPageChangeCallback)
        // The limit counts pages on each side, so with four pages every child fragment stays
        // created while swiping.
        pager.offscreenPageLimit = MainPage.values().size
        pager.overScrollMode = View.OVER_SCROLL_NEVER

        // Using childFragmentManager makes the pages children of this fragment, which is what
        // updatePagesStateRunnable and onToggleVisibleFragment iterate.
        pager.adapter = MainPagerAdapter(childFragmentManager)
        // Deferred through runOnDraw so the first page state is applied after the adapter has
        // attached its fragments.
        pager.runOnDraw {
            activity?.let { activity(it) }?.updateFeedCard()
            updatePagesStateRunnable.run()
        }

        val tabs = requireView().findViewById<MainTabsView>(R.id.mainTabs)

        tabs.setupViewPager(pager)
        tabs.cameraButton.setOnClickListenerWithLock {
            // Unauthorized users get the login screen first; on the LIVE tab the create screen
            // opens in its live mode.
            val fragment = when {
                !AccountManager.isAuthorized() -> LoginFragment.newInstance()
                tabs.currentPage == MainPage.LIVE -> CreateCardFragment.newInstance(CreateCardFragment.TAB_LIVE)
                else -> CreateCardFragment.newInstance()
            }

            addFragment(tabs, fragment)
        }

        // Seeds the analytics listener with the tab already shown, so the first selection is
        // compared against it.
        val currentTabIndex = tabs.currentPage.ordinal
        pager.addOnPageChangeListener(TabsAnalyticsListener(currentTabIndex))

        NotificationCenter.addObserver(this, NotificationCenter.tabTo)
        NotificationCenter.addObserver(this, NotificationCenter.hideTabAnimation)
    }

    override fun onToggleVisibleFragment(openRequest: Boolean) {
        super.onToggleVisibleFragment(openRequest)

        // Children are notified only while this fragment is resumed and is the last fragment.
        if (isResumed && isLastFragment()) {
            childFragmentManager.fragments.forEach {
                if (it is AppFragmentPage) {
                    it.onParentVisibleStateChanged()
                }
            }
        }
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this, NotificationCenter.tabTo)
        NotificationCenter.removeObserver(this, NotificationCenter.hideTabAnimation)

        // Done before super.onDestroyView, while requireView still returns the view.
        requireView().findViewById<BlasterViewPager>(R.id.mainPager).removeOnPageChangeListener(onPageChangeCallback)

        super.onDestroyView()
    }
}
