/*
 * Single-row no-connection screen for the feed whose retry button runs the supplied callback and
 * whose progress view follows FeedManager.isLoading. While attached, the adapter observes
 * cardsNotify, and each event calls notifyItemChanged with a payload. The payload bind path fades
 * the progress view in when loading starts and out when it stops. Full binds do nothing, so the
 * progress view keeps whatever state the layout or earlier payload binds left it in.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

class FeedErrorAdapter(
    private val errorClick: () -> Unit,
) : RecyclerView.Adapter<RecyclerListView.Holder>(),
    NotificationCenter.NotificationCenterDelegate {

    /**
     * Only the presence of a payload is checked, not its value.
     */
    private val PAYLOAD_UPDATE_PROGRESS = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
        return RecyclerListView.Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_feed_no_connection, parent, false)
                .apply {
                    // Wired once at creation, since the callback never changes for this adapter.
                    findViewById<View>(R.id.retryBtn).setOnClickListenerWithLock {
                        errorClick()
                    }

                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
        )
    }

    override fun onBindViewHolder(
        holder: RecyclerListView.Holder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Any payload means a progress sync; an empty list falls through to the empty two-argument
        // bind.
        if (payloads.isNotEmpty()) {
            val retryProgress = holder.itemView.findViewById<View>(R.id.retryProgress)
            // The fade-in runs only when the view is not yet visible, so repeated notifications
            // don't restart it; alpha starts at 0 so the fade is seen.
            if (FeedManager.isLoading) {
                if (retryProgress.visibility != View.VISIBLE && retryProgress.visibility != View.VISIBLE) {
                    retryProgress.alpha = 0f
                    retryProgress.visibility = View.VISIBLE

                    AnimationController.newInstance()
                        .alpha(retryProgress, 1f)
                        .setDuration(150L)
                        .start()
                }
            } else if (retryProgress.visibility == View.VISIBLE || retryProgress.visibility == View.VISIBLE) {
                // Visibility becomes GONE only after the 150ms fade-out ends, via the start
                // callback.
                AnimationController.newInstance()
                    .alpha(retryProgress, 0f)
                    .setDuration(150L)
                    .start { retryProgress.visibility = View.GONE }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }


    override fun getItemCount(): Int {
        return 1
    }

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {}

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Each cardsNotify event received while attached refreshes row 0 with the progress payload.
        NotificationCenter.addObserver(
            this,
            NotificationCenter.cardsNotify
        )

        // Logged on each attach, so the event repeats if the adapter is reattached.
        logEvent("feed_no_connection")
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        NotificationCenter.removeObserver(
            this,
            NotificationCenter.cardsNotify
        )
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.cardsNotify) {
            // Row 0 is the only row.
            notifyItemChanged(0, PAYLOAD_UPDATE_PROGRESS)
        }
    }
}
