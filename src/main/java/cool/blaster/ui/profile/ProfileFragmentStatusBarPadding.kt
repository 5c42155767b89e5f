/*
 * Sets the target view's top padding to the status bar height plus the given base top, leaving
 * other sides unchanged.
 */
package cool.blaster.ui.profile

import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import cool.blaster.util.statusBarHeight

public class ProfileFragmentStatusBarPadding(private val targetView: View) : (WindowInsets, View,
    Rect) -> Unit {
  public override operator fun invoke(insets: WindowInsets, view: View, padding: Rect) {
    // Using padding.top rather than the current paddingTop keeps repeated inset dispatches from
    // stacking, so status bar 24 and base 8 always give 32.
    targetView.setPadding(targetView.paddingLeft, insets.statusBarHeight + padding.top,
        targetView.paddingRight, targetView.paddingBottom)
  }
}
