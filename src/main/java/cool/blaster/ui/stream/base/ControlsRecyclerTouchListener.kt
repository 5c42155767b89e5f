/*
 * Routes down, up and cancel touches to the view found under the finger in the new-gifts recycler,
 * or else to the controls' recycler-touched callback. The same outLocation array is passed to
 * every lookup and delivery call.
 */
package cool.blaster.ui.stream.base

import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R

class ControlsRecyclerTouchListener(
    private val outLocation: IntArray,
    private val controlsView: StreamControlsView,
    private val controlsLayout: ViewGroup
) : OnTouchListener {

    // Forwards touches to the gift item under the finger, otherwise reports the recycler touch state.
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {

            val recyclerView = controlsLayout.findViewById<RecyclerView>(R.id.newGiftsRecyclerView)

            // Raw screen coordinates are used because the hit-tested recycler need not be the view
            // this listener is attached to.
            val foundView = controlsView.findViewUnderGlobalCoordinates(recyclerView, event.rawX, event.rawY, outLocation)
            // A null or non-group result fails this check and falls through to the
            // recycler-touched branch.
            if (foundView is ViewGroup) {
                val deliveredEvent = controlsView.deliverEventToChildren(foundView, event, outLocation)
                if (!deliveredEvent) {
                    foundView.onTouchEvent(event)
                }

            } else {
                controlsView.onRecyclerTouched(true)
            }

        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            val recyclerView = controlsLayout.findViewById<RecyclerView>(R.id.newGiftsRecyclerView)

            val foundView = controlsView.findViewUnderGlobalCoordinates(recyclerView, event.rawX, event.rawY, outLocation)
            if (foundView is ViewGroup) {
                val deliveredEvent = controlsView.deliverEventToChildren(foundView, event, outLocation)
                if (!deliveredEvent) {
                    foundView.onTouchEvent(event)
                }

            } else {
                // Clears the touched state that a down event set to true.
                controlsView.onRecyclerTouched(false)
            }

        }

        // Returning false leaves the event unconsumed, so the attached view still handles it. Move
        // events skip both branches.
        return false
    }

}
