/*
 * Supplies one page per StoreTab to a ViewPager2, so the pager holds exactly as many pages as the
 * enum has entries. Each position is mapped back to its enum entry and a new fragment is built for
 * it.
 */
package cool.blaster.ui.store

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import cool.blaster.ui.store.products.ProductsFragment
import cool.blaster.ui.store.tasks.TasksFragment

class StoreTabsAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return StoreTab.values().size
    }

    override fun createFragment(position: Int): cool.blaster.app.Fragment {
        // Position indexes the enum in declaration order: 0 is TASKS and 1 is PRODUCTS.
        val menuItem = StoreTab.values()[position]
        return when (menuItem) {
            StoreTab.TASKS -> TasksFragment()
            StoreTab.PRODUCTS -> ProductsFragment()
        }
    }
}
