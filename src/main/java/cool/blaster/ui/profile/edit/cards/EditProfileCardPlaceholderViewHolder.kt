/*
 * Shows one placeholder tile in the edit-profile card list. Binding loads the item's image URI
 * into the image view, and tapping the tile logs an ideas_open event and pushes an IdeasFragment
 * onto the hosting activity.
 */
package cool.blaster.ui.profile.edit.cards

import android.view.ViewGroup
import cool.blaster.R
import cool.blaster.app.R as AppR
import cool.blaster.ui.adapter.cards.items.PlaceholderListItem
import cool.blaster.ui.adapter.cards.viewholders.BasePlaceholderViewHolder
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.activity
import cool.blaster.util.inflate
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock

class EditProfileCardPlaceholderViewHolder(parentView: ViewGroup) : BasePlaceholderViewHolder(
    parentView.inflate(R.layout.item_edit_profile_card_placeholder)
) {

    init {
        // The listener is set once per holder in init, so rebinding keeps the same action; nothing
        // opens if no activity is found for the context.
        itemView.setOnClickListenerWithLock {
            logEvent("ideas_open", "from", "empty_profile")
            activity(it.context)?.addFragment(IdeasFragment.newInstance(false))
        }
    }

    override fun bind(placeholderListItem: PlaceholderListItem) {
        itemView.findViewById<SimpleDraweeView>(AppR.id.image).setImageURI(placeholderListItem.image.uri)
    }

}
