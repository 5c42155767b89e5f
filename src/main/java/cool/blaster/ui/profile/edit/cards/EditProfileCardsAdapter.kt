/*
 * Adapts the profile card list for editing. It supplies edit-specific holders for cards,
 * placeholder tips and the create tile, and reorders items in place while a drag passes over them.
 * After each move it compares the real cards' positions with the order stored on the account's
 * user, then reports whether they differ through onOrderChanges and isCardsMoved.
 */
package cool.blaster.ui.profile.edit.cards

import android.view.ViewGroup
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.data.ListItem
import cool.blaster.api.data.RequestCardOrder
import cool.blaster.app.AccountManager
import cool.blaster.ui.adapter.cards.BaseCardsAdapter
import cool.blaster.ui.adapter.cards.items.PlaceholderListItem
import cool.blaster.ui.adapter.cards.viewholders.BaseAddViewHolder
import cool.blaster.ui.adapter.cards.viewholders.BaseCardViewHolder
import cool.blaster.ui.adapter.cards.viewholders.BasePlaceholderViewHolder
import cool.blaster.ui.adapter.holders.AddCardViewHolder
import cool.blaster.ui.helpers.ItemTouchHelperAdapter
import cool.blaster.util.inflate
import cool.blaster.util.roundedDensity
import java.util.Collections

class EditProfileCardsAdapter(
        private val onOrderChanges: (isOrderChange: Boolean) -> Unit = {},
        editable: Boolean,
        private val userId: Long = -1
) : BaseCardsAdapter(false, editable), ItemTouchHelperAdapter {

    // Holds the last value passed to onOrderChanges, so moving a card back to its saved spot
    // resets it to false.
    var isCardsMoved = false

    // Built once per adapter: five tip placeholders, numbered 1 to 5, whose image names take a
    // density suffix; roundedDensity 2 gives @2x, while density 1 adds no suffix.
    private val placeholders = let {
        val parsedDensity = roundedDensity.let {
            when (it) {
                1 -> ""
                else -> "@${it}x"
            }
        }

        val placeholders = mutableListOf<PlaceholderListItem>()
        for (i in 1 until 6) {
            placeholders.add(PlaceholderListItem(PlaceholderListItem.Image.Net("http://cdn2.media.example/images/tips/quality_tip_$i${parsedDensity}.webp")))
        }
        placeholders
    }

    override fun getPlaceholders(): MutableList<PlaceholderListItem> {
        return placeholders
    }

    fun getCurrentCardsPositions() = getCardsPositions(items)

    override fun onItemMove(from: Int, to: Int): Boolean {
        // Adjacent swaps shift every item between the two positions by one; for from 1 and to 3,
        // swap(1,2) then swap(2,3) leaves the dragged item at 3 and the former items 2 and 3 at 1
        // and 2.
        if (from < to) {
            for (i in from until to) {
                java.util.Collections.swap(items, i, i + 1)
            }
        } else if (from > to) {
            for (i in from downTo to + 1) {
                java.util.Collections.swap(items, i, i - 1)
            }
        }
        notifyItemMoved(from, to)
        val currentCardsPositions = getCurrentCardsPositions()
        // A missing card list on the stored user counts as empty, so any real card in the adapter
        // then makes the order differ.
        val isOrderChange = !currentCardsPositions.toTypedArray().contentDeepEquals(getCardsPositions(AccountManager.user.cards ?: emptyList()).toTypedArray())
        isCardsMoved = isOrderChange
        onOrderChanges(isOrderChange)
        return true
    }

    // Fake cards and non-card items are dropped before indexing, so each index counts only real
    // cards; a placeholder between two cards does not shift their positions.
    private fun getCardsPositions(listItems: List<ListItem>): HashSet<RequestCardOrder> {
        return listItems.mapNotNull { if (it is CardData && !it.isFakeCard()) it else null }
                .mapIndexed { i, card -> RequestCardOrder(card.id, i) }.toHashSet()
    }

    // Both card holders get the adapter's userId, which stays -1 unless the caller passes one.
    override fun getCardViewHolder(parent: ViewGroup): BaseCardViewHolder {
        return EditProfileCardViewHolder(parent.inflate(R.layout.item_edit_profile_card)).apply {
            userId = this@EditProfileCardsAdapter.userId
        }
    }

    override fun getInstagramCardViewHolder(parent: ViewGroup): BaseCardViewHolder {
        return EditProfileCardViewHolder(parent.inflate(R.layout.item_edit_profile_instagram_card)).apply {
            userId = this@EditProfileCardsAdapter.userId
        }
    }

    override fun getCreateCardViewHolder(parent: ViewGroup): BaseAddViewHolder {
        return AddCardViewHolder(parent, R.layout.item_edit_profile_create_card)
    }

    override fun getCardPlaceholderViewHolder(parent: ViewGroup): BasePlaceholderViewHolder {
        return EditProfileCardPlaceholderViewHolder(parent)
    }

}
