/*
 * Inflates the suggestions row and puts one SuggestionPagesAdapter into its pager when the holder
 * is built; each bind only hands a new list to that adapter.
 */
package cool.blaster.ui.chat.suggetions

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cool.blaster.R
import cool.blaster.ui.chat.suggetions.pages.SuggestionPagesAdapter
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem
import cool.blaster.util.inflate

/**
 * The chat's icebreaker suggestions: pages of icebreakers in a ViewPager2; a tap hands the
 * icebreaker to onIcebreakerClicks.
 */
class SuggestionsViewHolder(parent: ViewGroup, onIcebreakerClicks: (MessageIcebreakerListItem) -> Unit) :
    RecyclerView.ViewHolder(parent.inflate(R.layout.item_message_suggestions)) {

    /**
     * Created once per holder, so a recycled holder keeps the same adapter and the same click
     * callback across binds.
     */
    private val pagesAdapter = SuggestionPagesAdapter(onIcebreakerClicks)

    init {
        itemView.findViewById<ViewPager2>(R.id.suggestionsPager).adapter = pagesAdapter
    }

    fun bind(icebreakers: List<MessageIcebreakerListItem>) {
        // The list goes to the adapter unchanged, with an empty lambda as the second argument of
        // setItems.
        pagesAdapter.setItems(icebreakers) {}
    }
}
