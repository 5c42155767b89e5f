package cool.blaster.ui.helpers

import android.view.MotionEvent

/**
 * Reports each one-finger move as the distance from the previous event. The first event seen
 * after a lift only records the position, so a missed ACTION_DOWN causes no jump.
 */
class MoveGestureDetector(private val listener: OnMoveGestureListener) {

    interface OnMoveGestureListener {
        fun onMove(dx: Float, dy: Float)
    }

    private var tracking = false
    private var lastX = 0f
    private var lastY = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (tracking && event.actionMasked == MotionEvent.ACTION_MOVE) {
                    listener.onMove(event.rawX - lastX, event.rawY - lastY)
                }
                tracking = true
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> tracking = false
        }
        return true
    }
}
