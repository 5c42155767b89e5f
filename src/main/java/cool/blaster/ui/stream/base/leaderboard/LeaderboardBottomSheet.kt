/*
 * Shows a bottom sheet with two leaderboard pages, today and all-time, in a tabbed ViewPager. The
 * companion factories store the user id, the stream and a streamer flag in the arguments. The
 * pager adapter reads these to create either streamer or viewer page fragments. Refresh clicks,
 * page selection and sheet movement are forwarded to the page fragments through
 * LeaderboardBasePageFragment. A hideLeaderboardAndShowStorePopup notification carrying this
 * stream's id closes the sheet. The observer is added in onViewAvailable and removed in
 * onDestroyView.
 */
package cool.blaster.ui.stream.base.leaderboard

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import cool.blaster.R
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.stream.base.leaderboard.streamer.LeaderboardStreamerPageFragment
import cool.blaster.ui.stream.base.leaderboard.viewer.LeaderboardViewerPageFragment
import cool.blaster.ui.widget.bottom_sheet.BottomSheetFragment
import cool.blaster.util.activity
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.fragment_leaderboard.*

class LeaderboardBottomSheet : BottomSheetFragment(),
    NotificationCenter.NotificationCenterDelegate {

    private val userId by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getLong(USER_ID_KEY)
    }

    private val stream: StreamData by lazy(LazyThreadSafetyMode.NONE) {
        // The !! throws if the arguments hold no StreamData, so sheets must be built through the
        // companion factories.
        requireArguments().getParcelable<StreamData>(STREAM_KEY)!!
    }

    private val isStreamer by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getBoolean(IS_STREAMER_KEY)
    }

    private val pagerAdapter: LeaderboardViewPagerAdapter by lazy(LazyThreadSafetyMode.NONE) {
        LeaderboardViewPagerAdapter()
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)

        view.setLayerType(View.LAYER_TYPE_NONE, null)
        pager.setLayerType(View.LAYER_TYPE_NONE, null)

        refreshBtn.setOnClickListenerWithLock {
            getCurrentPageFragment()?.refresh(refreshBtn)
        }

        faqBtn.setOnClickListenerWithLock {
            activity(context)?.showFollowersRatingPopup(isStreamer)
        }

        // There are only two pages, so a limit of 2 keeps both page fragments alive while
        // switching.
        pager.offscreenPageLimit = 2
        pager.overScrollMode = View.OVER_SCROLL_NEVER

        tabs.setupWithViewPager(pager)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                getCurrentPageFragment()?.onShown()
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        pager.adapter = pagerAdapter

        // onPageSelected fires only on a change, so the first page is told it is shown here, after
        // the adapter is attached.
        getCurrentPageFragment()?.onShown()

        // The half-expanded state covers 60% of the parent's height.
        bottomSheetBehavior.setHalfExpandedRatio(0.6f)

        // Runs after drawing and then posts once more, so the container's top and the pager's
        // measured height hold real values.
        bottomSheetContainer.runOnDraw {
            bottomSheetContainer.post {
                updateBounce()
            }
        }

        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState != BottomSheetBehavior.STATE_HIDDEN) {
                    updateBounce()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                updateBounce()
            }
        })

        NotificationCenter.addObserver(this, NotificationCenter.hideLeaderboardAndShowStorePopup)
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this, NotificationCenter.hideLeaderboardAndShowStorePopup)
        super.onDestroyView()
    }

    fun updateBounce() {
        // The synthetic pager reference is null once the view is gone, and sheet callbacks can
        // still arrive then.
        if (pager == null) {
            return
        }

        // Example: a pager height of 1200 and a container top of 400 give max 800, and
        // distanceToBackValues 400.
        val max = pager.measuredHeight.toFloat() - bottomSheetContainer.top
        val distanceToBackValues = max / 2f

        // Any exception while updating pages is swallowed, so later pages are skipped and the
        // sheet keeps running.
        runCatching {
            // instantiateItem returns the fragment already held for a position, or creates one, so
            // every page gets the same bounds.
            for (it in 0 until pagerAdapter.count) {
                ((pagerAdapter.instantiateItem(pager, it)) as LeaderboardBasePageFragment).updateBounds(
                    max,
                    distanceToBackValues
                )

            }
        }
    }

    // This call is not null-safe: the cast throws if a page is not a LeaderboardBasePageFragment.
    private fun getCurrentPageFragment() = pagerAdapter.instantiateItem(
        pager,
        pager.currentItem
    ) as LeaderboardBasePageFragment

    // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the selected page fragment is resumed; the
    // other stays started.
    inner class LeaderboardViewPagerAdapter :
        FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        val titles: Array<String>

        init {
            titles = arrayOf(
                getString(R.string.leaderboard_today),
                getString(R.string.leaderboard_all_time)
            )
        }

        override fun getItem(position: Int): LeaderboardBasePageFragment {
            // Position 0 maps to "today" and every other position to "overall", matching the order
            // of titles.
            val pageType = if (position == 0) "today" else "overall"
            return if (isStreamer) {
                LeaderboardStreamerPageFragment.newInstance(
                    userId,
                    pageType,
                    stream
                )
            } else {
                LeaderboardViewerPageFragment.newInstance(
                    userId,
                    pageType,
                    stream
                )
            }
        }

        override fun getPageTitle(position: Int): String {
            return titles[position]
        }

        /**
         * The page count follows titles, so adding a title adds a page.
         */
        override fun getCount(): Int {
            return titles.size
        }
    }

    override fun contentResId(): Int {
        return R.layout.fragment_leaderboard
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.hideLeaderboardAndShowStorePopup) {
            // args[0] must be a Long stream id; for any other stream, the sheet stays open.
            if (args[0] as Long == stream.id) {
                finish()
            }
        }
    }

    companion object {
        const val USER_ID_KEY = "user_id"
        const val STREAM_KEY = "stream"
        const val IS_STREAMER_KEY = "is_streamer"

        fun newInstanceStreamer(
            userId: Long,
            stream: StreamData
        ) = LeaderboardBottomSheet().apply {
            arguments = bundleOf(
                USER_ID_KEY to userId,
                STREAM_KEY to stream,
                IS_STREAMER_KEY to true
            )
        }

        fun newInstanceViewer(
            userId: Long,
            stream: StreamData
        ) = LeaderboardBottomSheet().apply {
            arguments = bundleOf(
                USER_ID_KEY to userId,
                STREAM_KEY to stream,
                IS_STREAMER_KEY to false
            )
        }
    }
}
