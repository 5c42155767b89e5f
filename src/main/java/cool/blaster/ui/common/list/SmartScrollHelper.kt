/*
 * Coordinates a list nested inside a scrolling parent. It never consumes touches, but on each
 * event it changes whether the parent may intercept: the list keeps the gesture while it can still
 * scroll in the drag direction, and hands it back at the edge or when the finger lifts.
 * getCanScrollToFirst returns the latest edge result. The hand-back runs through one posted
 * Runnable that each new down or scrollable move removes, so at most one is pending.
 */
package cool.blaster.ui.common.list

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class SmartScrollHelper : RecyclerView.SimpleOnItemTouchListener() {

    private var recyclerView: RecyclerView? = null
    private var lastY = Float.MIN_VALUE
    private var canScrollToFirst = true
    private var movedOnce = false

    fun attach(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView.also {
            it.addOnItemTouchListener(this)
        }
    }

    fun detach(recyclerView: RecyclerView) {
        recyclerView.removeOnItemTouchListener(this)
        this.recyclerView = null
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                rv.removeCallbacks(returnControlToParent)
                movedOnce = false
                lastY = event.y
                canScrollToFirst = false
                rv.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: lastY 400 and y 430 count as up, so the list is asked whether it can
                // scroll toward its start.
                val up = (abs(event.y) - abs(lastY)) > 0
                lastY = event.y
                canScrollToFirst = !rv.canScrollVertically(if (up) -1 else 1)
                if (!canScrollToFirst) {
                    movedOnce = true
                    rv.removeCallbacks(returnControlToParent)
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    // If the list has already scrolled during this gesture, the parent waits one
                    // second before it regains control; otherwise it regains control at once.
                    returnControlWithDelay(rv, if (movedOnce) 1000L else 0L)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                canScrollToFirst = true
                returnControlWithDelay(rv, 0L)
            }
            MotionEvent.ACTION_UP -> {
                canScrollToFirst = true
                returnControlWithDelay(rv, 0L)
            }
        }
        return false
    }

    fun getCanScrollToFirst(): Boolean = canScrollToFirst

    private fun returnControlWithDelay(view: RecyclerView, delay: Long) {
        view.removeCallbacks(returnControlToParent)
        view.postDelayed(returnControlToParent, delay)
    }

    private val returnControlToParent = Runnable {
        // This reads the stored view, so a pending run does nothing after detach.
        recyclerView?.parent?.requestDisallowInterceptTouchEvent(false)
    }

}
