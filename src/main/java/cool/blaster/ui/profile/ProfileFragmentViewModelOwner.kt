/*
 * Returns the same fragment every time, for use as a ViewModel owner.
 */
package cool.blaster.ui.profile

import androidx.fragment.app.Fragment

public class ProfileFragmentViewModelOwner(private val fragment: Fragment) : () -> Fragment {
  public override operator fun invoke(): Fragment = fragment
}
