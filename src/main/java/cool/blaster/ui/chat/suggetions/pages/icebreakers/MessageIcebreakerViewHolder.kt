/*
 * Inflates one icebreaker row, rounds its corners and passes taps anywhere on the row back with
 * the item last bound to it.
 */
package cool.blaster.ui.chat.suggetions.pages.icebreakers

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.util.dpF
import cool.blaster.util.inflate
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setTextWithEmoji

class MessageIcebreakerViewHolder(
    parentView: ViewGroup,
    onItemClicks: (MessageIcebreakerListItem) -> Unit
) : RecyclerView.ViewHolder(parentView.inflate(cool.blaster.R.layout.item_message_icebreaker)) {
    private var item: MessageIcebreakerListItem? = null

    init {
        // The listener is registered once per holder and reads the item field at tap time, so it
        // reports the current binding and ignores taps made before the first bind.
        itemView.setOnClickListenerWithLock {
            item?.let { onItemClicks(it) }
        }
        itemView.radius(dpF(20))
    }

    fun bind(item: MessageIcebreakerListItem) {
        this.item = item

        val msg = itemView.findViewById<TextView>(cool.blaster.app.R.id.msgText)
        msg.setTextWithEmoji( item.msg)
    }
}
