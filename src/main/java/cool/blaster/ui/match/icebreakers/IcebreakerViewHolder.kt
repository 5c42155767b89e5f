/*
 * Inflates one icebreaker row and sends taps on it to the callback with the item that was last
 * bound. The click listener is set once, when the holder is created. Rebinding only changes the
 * stored item and the shown text.
 */
package cool.blaster.ui.match.icebreakers

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.item_match_icebreaker.view.*

class IcebreakerViewHolder(parentView: ViewGroup, onItemClicks: (IcebreakerListItem) -> Unit) :
    RecyclerView.ViewHolder(parentView.inflate(R.layout.item_match_icebreaker)) {
    // This stays null until the first bind, so a tap before then does nothing.
    private var item: IcebreakerListItem? = null

    init {
        itemView.setOnClickListenerWithLock {
            item?.let { onItemClicks(it) }
        }
    }

    fun bind(item: IcebreakerListItem) {
        this.item = item

        itemView.icebreakerText.text = item.title
    }
}
