/*
 * Shows three terms pages in a ViewPager, with three oval indicators and a toolbar whose close and
 * save icons both finish the screen. The starting page comes from the arguments set by
 * newInstance. While the user drags, the current oval and the next one fade and scale in opposite
 * directions. When a page is selected, the ovals snap to their on or off state and a screen name
 * is sent. Each page's call-to-action advances the pager by one page.
 */
package cool.blaster.ui.terms

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.app.sendScreenName
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.Toolbar
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.rangeFloat
import cool.blaster.util.scale

class TermsFragment : Fragment(), ViewPager.OnPageChangeListener {
    /**
     * The default is 0, and it is overwritten from the arguments when the view becomes available.
     */
    var startIndex = 0

    override val swipeType = SwipeType.NONE

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        arguments?.let { startIndex = it.getInt(START_INDEX_KEY) }
        requireView().findViewById<Toolbar>(cool.blaster.app.R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_page_close)
            setNavigationIconTint(0xFF329AEF.toInt())
            setNavigationClickListener { finishInternal() }
            setOptionIcon(R.drawable.ic_page_save, View.OnClickListener { finishInternal() })
        }
        requireView().findViewById<LinearLayout>(cool.blaster.app.R.id.stepper)
            .setPadding(0, getStatusBarHeight(), 0, 0)
        val pager = requireView().findViewById<ViewPager>(cool.blaster.app.R.id.pager)
        // With only three pages, a limit of 3 keeps every page attached once it has been created.
        pager.offscreenPageLimit = 3
        pager.overScrollMode = View.OVER_SCROLL_NEVER
        requireView().findViewById<ViewPager>(cool.blaster.app.R.id.pager).adapter =
            TermsAdapter(
                childFragmentManager,
                requireView().findViewById<ViewPager>(cool.blaster.app.R.id.pager),
                listOf(
                    R.string.terms_privacy,
                    R.string.terms_community,
                    R.string.terms_terms
                )
            )
        requireView().findViewById<ViewPager>(cool.blaster.app.R.id.pager).addOnPageChangeListener(this)
        // The listener is registered first, so moving to a nonzero start index reaches
        // onPageSelected and sets the ovals.
        pager.currentItem = startIndex
    }

    override fun contentResId() = R.layout.fragment_terms

    override fun onPageScrolled(pos: Int, posOffset: Float, posOffsetPx: Int) {
        // The next oval gets posOffset and the current one gets 1 - posOffset, so as one rises
        // toward alpha 1 and scale 1, the other falls toward 0.3 and 0.7. These are the same end
        // values that ovalState uses.
        getOval(pos + 1).apply {
            alpha = rangeFloat(0.3f, 1f, posOffset)
            scale(rangeFloat(0.7f, 1f, posOffset))
        }
        getOval(pos).apply {
            alpha = rangeFloat(0.3f, 1f, 1 - posOffset)
            scale(rangeFloat(0.7f, 1f, 1 - posOffset))
        }
    }

    override fun onPageSelected(pos: Int) {
        // Positions outside 0 to 2 send no screen name.
        when (pos) {
            0 -> sendScreenName("Privacy Policy")
            1 -> sendScreenName("Community Rules")
            2 -> sendScreenName("Terms")
        }
        // Exactly one of the three ovals is enabled; the other two are dimmed and shrunk.
        for (i in 0..2) {
            ovalState(pos = i, enabled = pos == i)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Any position other than 1 or 2, including 0, maps to the first oval.
     */
    private fun getOval(pos: Int): View {
        return when (pos) {
            1 -> requireView().findViewById(cool.blaster.app.R.id.pagerOval2)
            2 -> requireView().findViewById(cool.blaster.app.R.id.pagerOval3)
            else -> requireView().findViewById(cool.blaster.app.R.id.pagerOval1)
        }
    }

    private fun ovalState(pos: Int, enabled: Boolean) {
        getOval(pos).apply {
            if (enabled) {
                alpha = 1f
                scale(1f)
            } else {
                alpha = 0.3f
                scale(0.7f)
            }
        }
    }

    /**
     * Only the current page's fragment is resumed; the other pages stay at most started.
     */
    class TermsAdapter(fm: FragmentManager, private val pager: ViewPager, private val titles: List<Int>) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(pos: Int): TermsPageFragment {
            return TermsPageFragment.newInstance(titles[pos]).apply {
                // On the last page, ViewPager clamps the target to the last index, so the pager
                // stays where it is.
                onCtaClickListener = View.OnClickListener { pager.currentItem = pager.currentItem + 1 }
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A fragment restored from saved state is returned here without passing through
            // getItem, so the listener is set again on whatever fragment comes back.
            return super.instantiateItem(container, position).also {
                (it as? TermsPageFragment)?.onCtaClickListener =
                    View.OnClickListener { pager.currentItem = pager.currentItem + 1 }
            }
        }

        override fun getCount() = titles.size
    }

    companion object {
        const val START_INDEX_KEY = "start_index_key"

        /**
         * The start index goes into the arguments so that it is read back in onViewAvailable.
         */
        fun newInstance(startIndex: Int) = TermsFragment().apply {
            arguments = Bundle().apply {
                putInt(START_INDEX_KEY, startIndex)
            }
        }
    }
}
