/*
 * Reports whether a BaseStreamFragment exists anywhere in a fragment manager's tree, searching
 * each fragment's children depth first.
 */
package cool.blaster.ui

import androidx.fragment.app.FragmentManager
import cool.blaster.ui.stream.base.BaseStreamFragment

internal object BalanceUpdateCheck : (FragmentManager) -> Boolean {
    override fun invoke(fm: FragmentManager): Boolean {
        // Stops at the first match; a manager with no fragments gives false.
        return fm.fragments.any { fragment ->
            when {
                fragment is BaseStreamFragment -> true
                else -> invoke(fragment.childFragmentManager)
            }
        }
    }
}
