package cool.blaster.util

import androidx.viewpager.widget.ViewPager

/**
 * Tells which way a ViewPager is moving from the page it rested on: RIGHT towards the next page,
 * LEFT towards the previous one. Fed from the pager's OnPageChangeListener callbacks.
 */
class SwipeDirectionDetector {

    enum class Direction {
        NONE,
        LEFT,
        RIGHT
    }

    private var direction = Direction.NONE
    private var lastState = ViewPager.SCROLL_STATE_IDLE
    private var restingPage = 0
    private var selectedPage = 0

    fun getDirection(): Direction = direction

    fun getLastState(): Int = lastState

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (lastState == ViewPager.SCROLL_STATE_IDLE) {
            return
        }
        direction = when {
            position >= restingPage && positionOffset > 0f -> Direction.RIGHT
            position < restingPage -> Direction.LEFT
            else -> direction
        }
    }

    fun onPageSelected(position: Int) {
        selectedPage = position
    }

    fun onPageScrollStateChanged(state: Int) {
        lastState = state
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            restingPage = selectedPage
            direction = Direction.NONE
        }
    }

    fun clear() {
        direction = Direction.NONE
        lastState = ViewPager.SCROLL_STATE_IDLE
        restingPage = 0
        selectedPage = 0
    }
}
