/*
 * A single pager page plays one user's stream and postpones the parent's view setup until the page
 * is selected or the enclosing ViewPager2 settles. Selection flips through onPageSelected and
 * onPageUnselected, which run setup or reset only when the state actually changes, while resume
 * runs on every selection, including each onResume. The page counts as visible to the user only if
 * the parent fragment is visible and the page is selected. The stream volume drops to 0.2 while
 * the profile fragment is visible.
 */
package cool.blaster.ui.stream

import android.os.Bundle
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.Fragment
import cool.blaster.ui.stream.viewing.StreamViewingFragment
import cool.blaster.util.activity
import cool.blaster.util.sendThrowable

class StreamViewingPage : StreamViewingFragment() {

    var isSelected = false
        private set
    private var isViewPrepared = false

    override val isPageSelected: Boolean
            get() = isSelected

    override fun onResume() {
        super.onResume()
        onPageSelected()
    }

    private fun View.getViewPager(): ViewPager2? {
        // Walks up the view parents to the nearest ViewPager2, or returns null if none encloses
        // the view.
        return this as? ViewPager2 ?: (parent as? View)?.getViewPager()
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // Setup runs at most once, and an unselected page with no ViewPager2 ancestor is not set
        // up here.
        if (!isViewPrepared) {
            if (isSelected) {
                super.onViewAvailable(view, savedInstanceState)
                isViewPrepared = true
            } else {
                // Defer the view setup until the pager stops scrolling
                view.getViewPager()?.let { viewPager ->
                    viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
                        override fun onPageScrollStateChanged(state: Int) {
                            if (state != ViewPager2.SCROLL_STATE_IDLE) return
                            val callback = this
                            // Posted so the callback is removed and setup runs after the current
                            // dispatch returns; failures are reported instead of thrown.
                            viewPager.post(object : Runnable {
                                override fun run() {
                                    viewPager.unregisterOnPageChangeCallback(callback)
                                    try {
                                        super@StreamViewingPage.onViewAvailable(view, savedInstanceState)
                                        isViewPrepared = true
                                    } catch (e: Exception) {
                                        sendThrowable(e)
                                    }
                                }
                            })
                        }
                    })
                }
            }
        }
    }

    override fun onProfileFragmenVisibilityChanged(visible: Boolean) {
        streamSourceView.updateVolume(if (visible) 0.2f else 1.0f)
    }

    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)
        // Full volume comes back only when the topmost fragment is the stream pager.
        context.activity()?.lastOrNullFragment?.let { lastFragment ->
            if (visible && lastFragment is StreamPagerFragment) {
                streamSourceView.updateVolume(1.0f)
            }
        }
    }

    fun onParentVisibleStateChanged() {
        updateVisibleState()
    }

    fun onPageSelected() {
        if (!isSelected) {
            isSelected = true
            updateVisibleState()
            setup()
        }
        resume()
    }

    fun onPageUnselected() {
        if (isSelected) {
            isSelected = false
            updateVisibleState()
            reset()
        }
    }

    private fun updateVisibleState() {
        // The elvis binds tighter than &&, so the page is visible only if the parent is visible
        // and the page is selected; a missing parent counts as hidden.
        val isVisibleFragmentForUser = (parentFragment as? Fragment)?.isVisibleFragmentForUser
            ?: false && isSelected
        if (this.isVisibleFragmentForUser != isVisibleFragmentForUser) {
            onToggleVisibleFragment(isVisibleFragmentForUser)
        }
    }

    companion object {

        fun newInstance(userId: Long, preview: StreamData.Preview): StreamViewingPage {
            return StreamViewingPage().apply {
                this.arguments = buildParams(userId, preview)
            }
        }
    }
}
