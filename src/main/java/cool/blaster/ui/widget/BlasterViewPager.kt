/*
 * A ViewPager with no overscroll glow that can be frozen through touchDisabled. While frozen, it
 * consumes every touch and ignores page changes requested in code. Otherwise it raises the shared
 * SwipeBackView.blockSwipe flag during a pager gesture and clears it on up or cancel.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class BlasterViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context,
        attrs) {
    var touchDisabled = false

    init {
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Reporting no overlapping rendering lets the view skip an offscreen layer when alpha is
     * applied.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (!touchDisabled) {
            super.setCurrentItem(item, smoothScroll)
        }
    }

    override fun setCurrentItem(item: Int) {
        if (!touchDisabled) {
            super.setCurrentItem(item)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the event, so neither the pager nor its children act on it, and
        // blockSwipe keeps its last value.
        return if (touchDisabled) {
            return true
        } else {
            when (event.action) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> SwipeBackView.blockSwipe = false
                else -> SwipeBackView.blockSwipe = true
            }
            super.onTouchEvent(event)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (touchDisabled) {
            return true
        } else {
            // Interception sees the gesture before children do, so the flag is set even when a
            // child ends up handling the touch.
            when (event.action) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> SwipeBackView.blockSwipe = false
                else -> SwipeBackView.blockSwipe = true
            }
            super.onInterceptTouchEvent(event)
        }
    }
}
