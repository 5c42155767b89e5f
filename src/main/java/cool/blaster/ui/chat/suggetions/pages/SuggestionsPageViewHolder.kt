/*
 * Backs one suggestions page with its own inner icebreakers adapter and list. Binding passes the
 * page's items and both paging callbacks straight to that adapter, which reports back through
 * them.
 */
package cool.blaster.ui.chat.suggetions.pages

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakersAdapter
import cool.blaster.util.inflate
import kotlinx.android.synthetic.main.item_message_suggestions_page.view.*

internal class SuggestionsPageViewHolder(parentView: ViewGroup, onIcebreakerClicks: (MessageIcebreakerListItem) -> Unit) :
        RecyclerView.ViewHolder(parentView.inflate(R.layout.item_message_suggestions_page)) {

    private val icebreakersAdapter = MessageIcebreakersAdapter(onIcebreakerClicks)

    init {
        with(itemView.icebreakersRecyclerView) {
            itemAnimator = null
            adapter = icebreakersAdapter
        }
    }

    // onItemsShown receives how many items this page showed; onPageImpossibleShow is the path the
    // pages adapter uses to drop a page that can show nothing.
    fun bind(icebreakers: List<MessageIcebreakerListItem>, onItemsShown: (Int) -> Unit, onPageImpossibleShow: () -> Unit) {
        icebreakersAdapter.setItems(icebreakers, onItemsShown, onPageImpossibleShow)
    }
}
