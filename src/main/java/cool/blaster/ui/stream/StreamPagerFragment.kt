/*
 * Shows a vertical ViewPager2 of stream pages whose list and target position come from
 * StreamPagerViewModel, which is built from the user id and optional preview that newInstance
 * stores in the arguments. A page-change callback finds the child StreamViewingPage fragments by
 * tag and queues prepare, pause, selected and unselected calls on UIJobScheduler.
 * NotificationCenter observers are added in onViewAvailable and removed in onDestroyView, and they
 * let stacked pagers coordinate. Opening a viewer stops all stream players, nextStream advances or
 * closes this pager, and closing a viewer lets the topmost remaining pager restart its selected
 * page.
 */
package cool.blaster.ui.stream

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.util.UIJobScheduler
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.isKeyboardShowed
import cool.blaster.util.recyclerView
import cool.blaster.util.statusBarHeight
import cool.player.ExoPlayerHelper

class StreamPagerFragment : cool.blaster.app.Fragment(),
    NotificationCenter.NotificationCenterDelegate {

    private val streamPagerAdapter: StreamPagerAdapter by lazy {
        StreamPagerAdapter(this@StreamPagerFragment)
    }

    /**
     * A page counts as current when its tag equals "f" followed by the adapter's item id for the
     * pager's current position. Every other StreamViewingPage child gets the opposite call.
     * Because sortedBy puts false before true, pages whose isSelected is false queue their jobs
     * ahead of pages where it is true.
     */
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            val itemId =
                streamPagerAdapter.getItemId(requireView().findViewById<ViewPager2>(R.id.streamViewPager).currentItem)
            childFragmentManager.fragments.mapNotNull { it as? StreamViewingPage }
                .sortedBy { it.isSelected }
                .forEach {
                    if (it.tag == "f$itemId") {
                        UIJobScheduler.submitJob {
                            it.prepare()
                        }
                    } else {
                        UIJobScheduler.submitJob {
                            it.pause()
                        }
                    }
                }
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // While a drag or settle is in progress, each page only hears onPageScrolling and the
            // method returns. The selected and unselected calls go out once the scroll state is
            // back to idle.
            if (state != ViewPager2.SCROLL_STATE_IDLE) {
                childFragmentManager.fragments.mapNotNull { it as? StreamViewingPage }
                    .forEach {
                        it.onPageScrolling()
                    }
                return
            }
            val itemId =
                streamPagerAdapter.getItemId(requireView().findViewById<ViewPager2>(R.id.streamViewPager).currentItem)
            childFragmentManager.fragments.mapNotNull { it as? StreamViewingPage }
                .sortedBy { it.isSelected }
                .forEach {
                    if (it.tag == "f$itemId") {
                        UIJobScheduler.submitJob {
                            it.onPageSelected()
                        }
                    } else {
                        UIJobScheduler.submitJob {
                            it.onPageUnselected()
                        }
                    }
                }
        }
    }

    /**
     * getLong yields 0 when the key is absent. The preview is null whenever newInstance was given
     * no preview, because the key is then never written.
     */
    private val viewModel: StreamPagerViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return StreamPagerViewModel(
                    requireArguments().getLong(START_PAGE_USER_ID_KEY),
                    requireArguments().getParcelable(START_PAGE_PREVIEW_KEY)
                ) as T
            }

        }
    }

    override val swipeType: Fragment.SwipeType get() = Fragment.SwipeType.NONE

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // On each insets pass the status bar background is resized to the current status bar
        // height. Swiping between pages is also turned off while the keyboard is showing.
        doOnApplyWindowInsets(view) { _, _ ->
            requireView().findViewById<View>(R.id.statusBarBackgroundView).updateLayoutParams<ViewGroup.LayoutParams> {
                height = statusBarHeight
            }
            requireView().findViewById<ViewPager2>(R.id.streamViewPager).isUserInputEnabled =
                !isKeyboardShowed()
        }
        requireView().findViewById<ViewPager2>(R.id.streamViewPager).apply {
            recyclerView?.setHasFixedSize(true)
            adapter = streamPagerAdapter
            orientation = ViewPager2.ORIENTATION_VERTICAL
            layoutAnimation = null
            registerOnPageChangeCallback(onPageChangeCallback)
        }
        // offscreenPageLimit is set only once the list holds more than one page, and the != 1
        // check makes it happen just once. For example, updates of sizes 1, 3 and 5 set it only on
        // the size-3 update.
        viewModel.pages.observe(this@StreamPagerFragment) {
            streamPagerAdapter.setItems(it)
            if (requireView().findViewById<ViewPager2>(R.id.streamViewPager).offscreenPageLimit != 1 && it.size > 1) {
                requireView().findViewById<ViewPager2>(R.id.streamViewPager).apply {
                    offscreenPageLimit = 1
                    recyclerView?.setItemViewCacheSize(1)
                }
            }
        }
        viewModel.selectPagePosition.observe(this) {
            // applyOffset converts the view model's position into an adapter position. The jump is
            // made without smooth scrolling, and only when the pager is not already there, so that
            // no extra page-change callbacks fire.
            val selected = streamPagerAdapter.applyOffset(it)
            if (requireView().findViewById<ViewPager2>(R.id.streamViewPager).currentItem != selected) {
                requireView().findViewById<ViewPager2>(R.id.streamViewPager)
                    .setCurrentItem(selected, false)
            }
        }
        NotificationCenter.apply {
            addObserver(this@StreamPagerFragment, NotificationCenter.nextStream)
            addObserver(this@StreamPagerFragment, NotificationCenter.streamViewerClosed)
            addObserver(this@StreamPagerFragment, NotificationCenter.streamViewerOpened)
            // The notification is posted after the observers are added, so this pager is also an
            // observer of its own streamViewerOpened and stops all stream players.
            postNotificationUI(NotificationCenter.streamViewerOpened)
        }
    }

    private fun nextStream() {
        val pages = viewModel.pages.value
        // A missing list or a single page leaves nothing to move to, so the screen closes.
        // Otherwise the pager scrolls one page forward, smoothly by default.
        if (pages == null || pages.size <= 1) {
            finish()
        } else {
            requireView().findViewById<ViewPager2>(R.id.streamViewPager)
                ?.setCurrentItem(
                    requireView().findViewById<ViewPager2>(R.id.streamViewPager).currentItem + 1
                )
        }
    }

    override fun onToggleVisibleFragment(isVisible: Boolean) {
        super.onToggleVisibleFragment(isVisible)
        // Visibility changes that arrive while the fragment is not resumed are not forwarded to
        // the pages.
        if (!isResumed) {
            return
        }
        childFragmentManager.fragments.forEach {
            (it as? StreamViewingPage)?.onParentVisibleStateChanged()
        }
    }

    override fun onBackPressed(): Boolean {
        finish()
        return false
    }

    /**
     * Players are stopped before the callback is unregistered and the close notification is sent
     * to other pagers.
     */
    override fun onDestroyView() {
        ExoPlayerHelper.stopAllStreamPlayers()
        requireView().findViewById<ViewPager2>(R.id.streamViewPager)
            ?.unregisterOnPageChangeCallback(
                onPageChangeCallback
            )
        NotificationCenter.run {
            removeObserver(this@StreamPagerFragment, NotificationCenter.nextStream)
            removeObserver(this@StreamPagerFragment, NotificationCenter.streamViewerClosed)
            removeObserver(this@StreamPagerFragment, NotificationCenter.streamViewerOpened)
            // Observers are removed first, so this pager never handles its own streamViewerClosed.
            // Pagers that remain decide through isTop whether to restart their selected page.
            postNotification(NotificationCenter.streamViewerClosed)
        }
        super.onDestroyView()
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.nextStream) {
            nextStream()
            return
        }
        if (id == NotificationCenter.streamViewerClosed) {
            // Without an activity there is no fragment tree to search, so the notification is
            // ignored. The selected page is rebuilt only if this pager is on top and no other
            // stream pager sits above it.
            val fragmentManager = activity?.supportFragmentManager ?: return
            val (isTop, hasStreamPager) = fragmentManager.isTop(this, false)
            if (!isTop || hasStreamPager) {
                return
            }
            childFragmentManager.fragments.find { it is StreamViewingPage && it.isSelected }
                .let {
                    (it as? StreamViewingPage)?.apply {
                        reset()
                        setup()
                    }
                }
            // Volume is updated after the selected page is reset and set up again.
            ExoPlayerHelper.updateStreamPlayerVolume()
            return
        }
        if (id == NotificationCenter.streamViewerOpened) {
            ExoPlayerHelper.stopAllStreamPlayers()
        }
    }

    // Searches the fragment tree from the topmost fragment down; the second value tells
    // whether another stream pager was met before reaching currentFragment.
    private fun FragmentManager.isTop(
        currentFragment: Fragment,
        hasStreamPager: Boolean,
    ): Pair<Boolean, Boolean> {
        // Fragments are scanned from the last added to the first, and each fragment's children are
        // searched before the fragment itself is judged. For example, with fragments [this, B]
        // where B is another StreamPagerFragment, B's children give (false, false), B then sets
        // the flag, and reaching this returns (false, true).
        val childCount = fragments.size
        var streamPagerFound = hasStreamPager

        for (index in (childCount - 1) downTo 0) {
            val fragment = fragments[index]
            if (fragment == currentFragment) {
                return !streamPagerFound to streamPagerFound
            }

            // The running flag is passed down, so a stream pager found in an earlier branch still
            // counts inside nested managers.
            val (isTop, isStreamPager) = fragment.childFragmentManager.isTop(currentFragment, streamPagerFound)
            if (isTop) {
                return true to streamPagerFound
            }
            if (isStreamPager) {
                streamPagerFound = true
            }
            if (fragment is StreamPagerFragment && fragment != this) {
                streamPagerFound = true
            }
            if (fragment == this && !streamPagerFound) {
                return true to false
            }
        }
        return false to streamPagerFound
    }

    override fun contentResId(): Int {
        return cool.blaster.R.layout.fragment_stream_pager
    }

    companion object {
        private const val START_PAGE_USER_ID_KEY = "user_id"
        private const val START_PAGE_PREVIEW_KEY = "preview"

        /**
         * Bundle(2) sizes the arguments for the two keys. The preview key is written only when a
         * preview is given, which makes the view model receive null otherwise.
         */
        fun newInstance(
            userId: Long,
            preview: StreamData.Preview? = null,
        ): StreamPagerFragment {
            return StreamPagerFragment().apply {
                arguments = Bundle(2).apply {
                    putLong(START_PAGE_USER_ID_KEY, userId)
                    preview?.let {
                        putParcelable(START_PAGE_PREVIEW_KEY, it)
                    }
                }
            }
        }
    }

    /**
     * Uses the non-swipe enter animation, matching swipeType NONE.
     */
    override val enterAnimatorResId: Int
        get() = cool.blaster.R.anim.screen_enter_non_swipe
}
