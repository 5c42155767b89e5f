/*
 * Drives the edit-profile list, choosing a view holder for each ProfileListItem by its view type,
 * which is a layout resource id. The adapter owns one EditProfileCardsAdapter and one
 * ItemTouchHelper built on it, and hands both to every header holder it creates, so drag
 * reordering reports through onCardsOrderChanges. Changes in screen visibility go to the cards
 * adapter. They also reach the header row as a partial-update payload that only toggles its
 * animation, while any other update gets a full bind.
 */
package cool.blaster.ui.profile.edit

import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.ui.helpers.SimpleItemTouchHelperCallback
import cool.blaster.ui.profile.edit.cards.EditProfileCardsAdapter
import cool.blaster.util.inflate

class ProfileItemsAdapter(
    onCardsOrderChanges: (Boolean) -> Unit,
    private val onItemClicks: (ProfileListItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * This value is sent as the first element of an array payload, and the visibility flag is
         * the second.
         */
        const val PAYLOAD_TOGGLE_ANIMATION = 2011
    }

    private val items: MutableList<ProfileListItem> = mutableListOf()
    val cardsAdapter = EditProfileCardsAdapter(onCardsOrderChanges, true)
    private val itemTouchHelper = ItemTouchHelper(SimpleItemTouchHelperCallback(cardsAdapter))

    /**
     * The list is replaced wholesale, and notifyDataSetChanged rebinds every row.
     */
    fun setItems(items: List<ProfileListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun onToggleVisibleScreen(visible: Boolean) {
        cardsAdapter.onToggleVisibleScreen(visible)
        // Only the first header item is notified; if the list has no header, only the cards
        // adapter is told.
        val index = items.indexOfFirst { it is ProfileListItem.HeaderItem }

        if (index >= 0) {
            notifyItemChanged(index, arrayOf<Any>(PAYLOAD_TOGGLE_ANIMATION, visible))
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The item returns a layout id, and onCreateViewHolder both matches on it and inflates it.
     */
    override fun getItemViewType(position: Int): Int = items[position].getItemViewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_edit_profile_header -> {
                ProfileHeaderViewHolder(parent.inflate(viewType), cardsAdapter, itemTouchHelper)
            }
            R.layout.item_edit_profile_summary -> {
                ProfileSummaryViewHolder(parent.inflate(viewType), onItemClicks)
            }
            R.layout.item_edit_profile_primary -> {
                ProfilePrimaryViewHolder(parent.inflate(viewType), onItemClicks)
            }
            R.layout.item_edit_profile_secondary -> {
                ProfileSecondaryViewHolder(parent.inflate(viewType), onItemClicks)
            }
            else -> {
                // Any view type not listed here throws an IllegalStateException.
                error("")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder of any other type is left unbound.
        when (holder) {
            is ProfileHeaderViewHolder -> {
                holder.bind(items[position] as ProfileListItem.HeaderItem)
            }
            is ProfileSummaryViewHolder -> {
                holder.bind(items[position] as ProfileListItem.SummaryItem)
            }
            is ProfilePrimaryViewHolder -> {
                holder.bind(items[position] as ProfileListItem.PrimaryItem)
            }
            is ProfileSecondaryViewHolder -> {
                holder.bind(items[position] as ProfileListItem.SecondaryItem)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list or a non-header holder goes to the full bind.
        if (payloads.isEmpty() || holder !is ProfileHeaderViewHolder) {
            onBindViewHolder(holder, position)
            return
        }

        // Only the last payload is inspected. A first element other than the toggle marker falls
        // back to a full bind.
        if ((payloads.last() as Array<*>)[0] == PAYLOAD_TOGGLE_ANIMATION) {
            // For example, onToggleVisibleScreen(false) sends [2011, false], and this line calls
            // toggleAnimation(false) without touching the card list.
            holder.toggleAnimation((payloads.last() as Array<*>)[1] as Boolean)
        } else {
            onBindViewHolder(holder, position)
        }
    }
}
