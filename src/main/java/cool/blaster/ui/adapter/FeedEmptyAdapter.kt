/*
 * Single-row adapter showing the end-of-feed layout, which fills the list and has a settings
 * button that runs the supplied callback.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

class FeedEmptyAdapter(
    private val settingsClick: () -> Unit
) : RecyclerView.Adapter<RecyclerListView.Holder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerListView.Holder {
        return RecyclerListView.Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_empty_feed, parent, false)
                .apply {
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
        )
    }

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        // Logged on every bind, so the event fires again whenever this row is rebound.
        logEvent("feed_end_appeared")

        // Set on each bind, replacing the listener from an earlier bind of the same view.
        holder.itemView.findViewById<View>(R.id.feedSettings).setOnClickListenerWithLock {
            settingsClick()
        }
    }

    override fun getItemCount(): Int {
        return 1
    }
}
