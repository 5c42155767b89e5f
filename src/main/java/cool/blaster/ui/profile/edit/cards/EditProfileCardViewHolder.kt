/*
 * Drag-enabled card holder for the edit-profile list: only real, visible cards report themselves
 * movable, and selection and clearing during a drag change nothing on screen.
 */
package cool.blaster.ui.profile.edit.cards

import android.view.View
import cool.blaster.ui.adapter.cards.viewholders.BaseCardViewHolder
import cool.blaster.ui.helpers.ItemTouchHelperViewHolder

class EditProfileCardViewHolder(
    itemView: View
) : BaseCardViewHolder(itemView), ItemTouchHelperViewHolder {

    override fun isPossibleToMove(): Boolean {
        return !card.isFakeCard() && !card.hide
    }

    override fun onItemSelected() {
    }

    override fun onItemClear() {
    }

}
