/*
 * Snaps a horizontal RecyclerView so an item settles at its snap point with a slight overshoot.
 * attachToRecyclerView must run first. It stores the list and builds the decelerating Scroller and
 * the single smooth scroller that createScroller returns for every snap. snapFromTouchUp picks the
 * child nearest the center, shifted by fling velocity, and sets fromUp so that onTargetFound times
 * the move from pixel speed instead of deceleration. The other entry points either scroll directly
 * or hand a target position to that same scroller.
 */
package cool.blaster.ui.widget

import android.util.DisplayMetrics
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.OvershootInterpolator
import android.widget.Scroller
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.util.dp
import kotlin.math.abs

class CameraTabLinearSnapHelper : LinearSnapHelper() {

    private var overShotSmoothScroller: LinearSmoothScroller? = null
    private var recyclerView: RecyclerView? = null
    private var gravityScrollerIn: Scroller? = null
    private var fromUp = false
    private var interpolator: Interpolator? = null


    companion object {
        /**
         * At 100 ms per inch, a 480 dpi screen gives about 0.21 ms per pixel.
         */
        const val MILLISECONDS_PER_INCH = 100.0f
        /**
         * Caps the fling distance returned by calculateScrollDistance in each direction.
         */
        val MAX_FLING_DISTANCE = dp(555F)
        const val MIN_SETTLE_TIME = 350
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        val context = this.recyclerView!!.context
        gravityScrollerIn = Scroller(context, DecelerateInterpolator())

        this.overShotSmoothScroller = object : LinearSmoothScroller(this.recyclerView!!.context) {
            var mSpeed = 0F

            init {
                mSpeed = calculateSpeedPerPixel(this@CameraTabLinearSnapHelper.recyclerView!!.context.resources.displayMetrics)
            }

            override fun onTargetFound(targetView: View, state: RecyclerView.State, action: Action) {
                val snapDistances = this@CameraTabLinearSnapHelper.calculateDistanceToFinalSnap(
                    this@CameraTabLinearSnapHelper.recyclerView!!.layoutManager!!, targetView)!!
                val dx = snapDistances[0]
                // After a touch release, the time is ten times the truncated per-pixel estimate.
                // For example, dx 200 at 0.208 ms per pixel gives 41, then 410 ms. Otherwise the
                // deceleration timing of LinearSmoothScroller is used.
                val time: Int = if (fromUp) {
                    abs((dx * mSpeed).toInt() * 10)
                } else {
                    calculateTimeForDeceleration(abs(dx).coerceAtLeast(0) * 1)
                }
                // Resetting the flag limits touch-release timing to the snap that snapFromTouchUp
                // started.
                fromUp = false
                interpolator = OvershootInterpolator(0.3F)
                // Durations under MIN_SETTLE_TIME are raised to 350 ms, so even a short hop plays
                // the overshoot visibly.
                action.update(dx, 0, if (time < MIN_SETTLE_TIME) MIN_SETTLE_TIME else time, interpolator)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
            }
        }
    }

    fun snapToPositionNoAnimation(smoothScrollToPosition: Int): Boolean {
        // The argument is an adapter position. If no attached child has it, nothing scrolls
        // and false is returned.
        val childAtPosition = recyclerView!!.layoutManager!!.findViewByPosition(smoothScrollToPosition)
        if (childAtPosition != null) {
            val snapDistances = calculateDistanceToFinalSnap(
                recyclerView!!.layoutManager!!, childAtPosition)!!
            // Jumps at once by the horizontal snap offset; the vertical offset is ignored.
            recyclerView!!.scrollBy(snapDistances[0], 0)
        }
        return childAtPosition != null
    }

    fun snapToCurrentTarget() {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager ?: return
        val snapView = findSnapView(layoutManager) ?: return

        val snapDistances = calculateDistanceToFinalSnap(layoutManager, snapView)!!
        // Nothing scrolls when the snap view already sits at its snap point.
        if (snapDistances[0] != 0 || snapDistances[1] != 0) {
            this.recyclerView!!.smoothScrollBy(snapDistances[0], snapDistances[1])
        }
    }

    fun snapToPosition(smoothScrollToPosition: Int): Boolean {
        // createScroller hands back the shared scroller built in attachToRecyclerView, so that
        // call must come first; this method always returns true.
        val smoothscroller = createScroller(recyclerView!!.layoutManager!!)!!
        smoothscroller.targetPosition = smoothScrollToPosition
        recyclerView!!.layoutManager!!.startSmoothScroll(smoothscroller)
        return true
    }

    fun snapFromTouchUp(velocityX: Int): Boolean {
        fromUp = true
        val mCenterChild = findCenterView(recyclerView!!.layoutManager!!, velocityX)
        return snapToPosition(recyclerView!!.layoutManager!!.getPosition(mCenterChild!!))
    }

    override fun createScroller(layoutManager: RecyclerView.LayoutManager): LinearSmoothScroller? {
        return overShotSmoothScroller
    }

    override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {
        val out = IntArray(2)
        // Flings a Scroller from the origin with the given velocity, clamps it to plus or minus
        // MAX_FLING_DISTANCE, and reports where it would stop.
        gravityScrollerIn!!.fling(0, 0, velocityX, velocityY, -MAX_FLING_DISTANCE, MAX_FLING_DISTANCE, -MAX_FLING_DISTANCE,
            MAX_FLING_DISTANCE)
        out[0] = gravityScrollerIn!!.finalX
        out[1] = gravityScrollerIn!!.finalY
        return out
    }

    // Picks the child closest to the list center, shifted by the fling velocity
    private fun findCenterView(manager: RecyclerView.LayoutManager, velocityX: Int): View? {
        val count = manager.childCount
        if (count == 0) return null
        var closestChild: View? = null
        val center = recyclerView!!.width / 2

        var absClosest = Float.MAX_VALUE

        for (i in 0 until count) {
            val child = manager.getChildAt(i)!!
            // A velocity of 3500 px/s moves each child's center 100 pixels left, which favors
            // children further in the fling direction.
            val childCenter = child.x + child.width / 2 - velocityX / 35F
            val absDistance = abs(childCenter - center)
            // Strict less-than keeps the earlier child when two are equally close.
            if (absDistance < absClosest) {
                absClosest = absDistance
                closestChild = child
            }
        }
        return closestChild
    }
}
