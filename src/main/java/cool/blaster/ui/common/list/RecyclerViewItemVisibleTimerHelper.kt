/*
 * Calls onFinish with an adapter position once that item has stayed on screen for timerMillis.
 * Each onScrolled pass creates or reuses one countdown per position, starts it while the child
 * lies inside the parent, and cancels it when the child leaves or detaches. Entries are never
 * removed from the map, so a position whose timer finished never fires again, while a cancelled
 * one restarts on a later scroll.
 */
package cool.blaster.ui.common.list

import android.os.CountDownTimer
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewItemVisibleTimerHelper(
    private val timerMillis: Long,
    private val onFinish: (position: Int) -> Unit
) : RecyclerView.OnScrollListener(),
    RecyclerView.OnChildAttachStateChangeListener {

    private val visibleItemIds = mutableMapOf<Int, ItemVisibleTimer>()
    private var recyclerView: RecyclerView? = null

    fun attach(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnChildAttachStateChangeListener(this)
        recyclerView.addOnScrollListener(this)
    }

    fun detach() {
        // The map is kept, so positions that already finished stay finished if the helper is
        // attached again.
        visibleItemIds.values.forEach { it.internalCancel() }
        recyclerView?.removeOnScrollListener(this)
        recyclerView?.removeOnChildAttachStateChangeListener(this)
        recyclerView = null
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        recyclerView.children.forEach {
            val position = recyclerView.getChildAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) {
                val timer = visibleItemIds.getOrPut(position) {
                    ItemVisibleTimer {
                        onFinish(position)
                    }
                }
                if (it.isOutsideOfParent) {
                    timer.internalCancel()
                } else if (!timer.isRunning && !timer.isFinished) {
                    timer.start()
                }
            }
        }
    }

    override fun onChildViewAttachedToWindow(view: View) {
    }

    override fun onChildViewDetachedFromWindow(view: View) {
        // A detached child may report NO_POSITION, which is never stored as a key, so the lookup
        // finds nothing.
        recyclerView?.getChildAdapterPosition(view)?.also {
            val timer = visibleItemIds[it]
            timer?.internalCancel()
        }
    }

    /**
     * A child is outside when it lies wholly above the top, or when its top plus translation is
     * below the parent's height. For example, with a height of 1000, a top of 990 and a
     * translationY of 20 give 1010, which counts as outside.
     */
    private val View.isOutsideOfParent: Boolean get() = bottom < 0 || top + translationY.toInt() > (parent as View).height

    inner class ItemVisibleTimer(
        private val onFinish: () -> Unit
    ) : CountDownTimer(timerMillis, 1000) {

        var isRunning = false
            private set

        var isFinished = false
            private set

        override fun onTick(millisUntilFinished: Long) {
            isRunning = true
        }

        override fun onFinish() {
            isRunning = false
            isFinished = true
            onFinish.invoke()
        }

        /**
         * isFinished is left unchanged, which is what lets onScrolled restart a timer that has not
         * finished.
         */
        fun internalCancel() {
            isRunning = false
            cancel()
        }
    }
}
