/*
 * Shows the placeholder card for an empty profile list and turns a tap on it into a way to open
 * the ideas screen. The click handler is set once in init, so it survives recycling, while bind
 * only refreshes the icon and the optional text for each placeholder item.
 */
package cool.blaster.ui.adapter.holders

import android.view.ViewGroup
import android.widget.TextView

import cool.blaster.R
import cool.blaster.ui.adapter.cards.items.PlaceholderListItem
import cool.blaster.ui.adapter.cards.viewholders.BasePlaceholderViewHolder
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.activity
import cool.blaster.util.inflate
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

class ProfileCardPlaceholderViewHolder(parent: ViewGroup) : BasePlaceholderViewHolder(parent.inflate(R.layout.item_profile_empty_placeholder)) {

    init {
        // The lock-guarded listener logs the open event, then adds the ideas fragment. If no
        // activity can be found from the view's context, only the log event happens.
        itemView.setOnClickListenerWithLock {
            logEvent("ideas_open", "from", "empty_profile")
            activity(it.context)?.addFragment(IdeasFragment.newInstance(false))
        }
    }

    override fun bind(placeholderListItem: PlaceholderListItem) {
        itemView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.icon).setImageURI(placeholderListItem.image.uri)
        // With a null textResId the text view is left as it is, so a recycled holder keeps its
        // earlier text or the layout's default.
        placeholderListItem.textResId?.let { itemView.findViewById<TextView>(cool.blaster.app.R.id.text).setText(it) }
    }
}
