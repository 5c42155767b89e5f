/*
 * Supplies one fragment per MainPage to the main pager, choosing the fragment type from the page
 * at each position.
 */
package cool.blaster.ui.main

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import cool.blaster.app.Fragment
import cool.blaster.ui.dialogs.DialogsFragment
import cool.blaster.ui.feed.FeedFragment
import cool.blaster.ui.profile.ProfileFragment
import cool.blaster.ui.stream.list.StreamListFragment

class MainPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = MainPage.values().size

    override fun getItem(position: Int): Fragment {
        // The position is passed into every page's factory method.
        return when (MainPage.values()[position]) {
            MainPage.LIVE -> StreamListFragment.newInstance(position)
            MainPage.FEED -> FeedFragment.newInstance(position)
            MainPage.CHAT -> DialogsFragment.newInstance(position)
            MainPage.PROFILE -> ProfileFragment.newInstance(position)
        }
    }
}
