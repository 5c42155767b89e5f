/*
 * Shows a user's following and followers lists as the two tabs of a ViewPager, and the title shows
 * the count for the visible tab. newInstance packs the user id, the starting tab and both counts
 * into the arguments, which the lazy properties read when the view becomes available. Page
 * selection and the initial tab both go through onPageShown, which gets the current page fragment
 * from the adapter and calls its onShown. Closing through the button or through back releases all
 * players via ExoPlayerHelper.
 */
package cool.blaster.ui.followers

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.ui.followers.following.FollowingPageFragment
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.setOnClickListenerWithLock
import cool.player.ExoPlayerHelper

import kotlin.LazyThreadSafetyMode

class FollowersFragment : Fragment() {

    companion object {
        const val OPENED_FROM_KEY = "opened_from"
        const val FOLLOWERS_COUNT_KEY = "followers_count"
        const val FOLLOWING_COUNT_KEY = "following_count"
        const val FOLLOWING_TAB = 0
        const val FOLLOWERS_TAB = 1

        /**
         * openedFrom is also the starting tab index: 0 opens Following and 1 opens Followers.
         */
        fun newInstance(openedFrom: Int = 0, userId: Long, followersCount: Int, followingCount: Int): FollowersFragment = FollowersFragment().apply {
            arguments = bundleOf("user_id" to userId, OPENED_FROM_KEY to openedFrom,
                    FOLLOWERS_COUNT_KEY to followersCount, FOLLOWING_COUNT_KEY to followingCount)
        }
    }

    override val swipeType = SwipeType.NONE

    /**
     * Arguments are read on first access, so these work only after newInstance has set them. NONE
     * means there is no locking, so access must stay on one thread.
     */
    private val openedFrom by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getInt(OPENED_FROM_KEY) }

    private val userId by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getLong("user_id") }
    private val followersCount by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getInt(FOLLOWERS_COUNT_KEY) }
    private val followingCount by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getInt(FOLLOWING_COUNT_KEY) }

    private val pagerAdapter by lazy(LazyThreadSafetyMode.NONE) { FollowersViewPagerAdapter() }

    override fun contentResId() = R.layout.fragment_followers

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        val stableTopInset = getStatusBarHeight()  // get the status bar height
        // Keeps the existing side and bottom padding and replaces only the top.
        view.setPadding(view.paddingLeft, stableTopInset, view.paddingRight, view.paddingBottom)

        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setOnClickListenerWithLock {
            ExoPlayerHelper.hardReleaseAll()
            finish()
        }
        val initialTitle = when (openedFrom) {
            FOLLOWING_TAB -> followingCount
            FOLLOWERS_TAB -> followersCount
            else -> 0
        }
        updateTitle(initialTitle)
        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        pager.adapter = pagerAdapter
        pager.overScrollMode = View.OVER_SCROLL_NEVER
        val tabs = requireView().findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                onPageShown()
            }

            // position is the leftmost visible page. Dragging from Followers back toward Following
            // reports 0 at once, so the title shows followingCount before the swipe settles. The
            // opposite drag keeps showing followingCount until page 1 is reached.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val counter = when (position) {
                    FOLLOWING_TAB -> followingCount
                    FOLLOWERS_TAB -> followersCount
                    else -> 0
                }
                updateTitle(counter)
            }
        })
        pager.currentItem = openedFrom
        // Called directly because opening on the tab that is already current, such as 0, brings no
        // page-selected event.
        onPageShown()
    }

    override fun onBackPressed(): Boolean {
        ExoPlayerHelper.hardReleaseAll()
        return super.onBackPressed()
    }

    fun updateTitle(total: Int) {
        requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.profile_counter_total, total)
    }

    private fun onPageShown() {
        // instantiateItem returns the page already created for that position, or creates it, so
        // this reaches the live page fragment. The two page types share no supertype here, which
        // is why there are two checks.
        val page = pagerAdapter.instantiateItem(requireView().findViewById(R.id.pager), requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        if (page is FollowingPageFragment) {
            page.onShown()
        } else if (page is FollowersPageFragment) {
            page.onShown()
        }
    }

    /**
     * The adapter is an inner class so getItem can read userId, and only the current page is
     * resumed. The order of titles must match FOLLOWING_TAB and FOLLOWERS_TAB, and a getCount of 2
     * keeps getItem from reaching its throwing branch.
     */
    inner class FollowersViewPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        val titles = arrayOf(getString(R.string.profile_tab_following), getString(R.string.profile_tab_followers))

        override fun getItem(position: Int): Fragment = when (position) {
            FOLLOWING_TAB -> FollowingPageFragment.newInstance(userId)
            FOLLOWERS_TAB -> FollowersPageFragment.newInstance(userId)
            else -> throw IllegalStateException("Unknown tab type")
        }

        override fun getCount() = titles.size

        override fun getPageTitle(position: Int) = titles[position]
    }
}
