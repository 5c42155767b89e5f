/*
 * Binds a SummaryItem row's title and subtitle text, with no icon, and passes the bound item to
 * the click callback on tap.
 */
package cool.blaster.ui.profile.edit

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R
import cool.blaster.util.setOnClickListenerWithLock

class ProfileSummaryViewHolder(
    itemView: View,
    onItemClicks: (ProfileListItem.SummaryItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Replaced on each bind. A tap before any bind finds null and calls nothing.
     */
    var item: ProfileListItem.SummaryItem? = null

    init {
        // Registered once in init. Because it reads item at tap time, rebinding needs no new
        // listener.
        itemView.setOnClickListenerWithLock {
            item?.let(onItemClicks)
        }
    }

    fun bind(item: ProfileListItem.SummaryItem) {
        this.item = item

        itemView.findViewById<TextView>(R.id.summaryTitleText)
            .text = item.title

        itemView.findViewById<TextView>(R.id.summarySubtitleText)
            .text = item.subtitle
    }
}
