/*
 * A swipe-to-refresh container that stops intercepting touches while disabled, so its children
 * receive the whole gesture.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class BlasterSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When enabled, the standard pull-to-refresh detection decides.
        return if (isEnabled) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }
}
