/*
 * Callback that sets a SwipeRefreshLayout's enabled state. False blocks the pull-to-refresh
 * gesture.
 */
package cool.blaster.ui.profile

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshEnabledCallback(
    private val layout: SwipeRefreshLayout,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        layout.isEnabled = enabled
    }
}
