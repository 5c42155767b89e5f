/*
 * Pager adapter with exactly two pages, a blank View first and the given content group second,
 * both created once and reused on every instantiateItem.
 */
package cool.blaster.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class EmptyFirstPagePagerAdapter(context: Context, contentPage: ViewGroup) : PagerAdapter() {
    val contentPage: ViewGroup
    private val pages: List<View>

    init {
        this.contentPage = contentPage
        pages = listOf(View(context), contentPage)
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = pages[position]
        container.addView(view)
        return view
    }

    /**
     * POSITION_NONE makes the pager treat each page as moved on notifyDataSetChanged, so it
     * destroys and re-adds them.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View?)
    }

    /**
     * Identity check works because instantiateItem returns the page view itself as its key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
