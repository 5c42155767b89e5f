/*
 * Binds a list of interview idea cards to CardIdeaView rows inflated from item_card_idea. Each row
 * gets the idea name, a per-card player tag, the adapter's scroll state and an optional fragment
 * provider. Rows that implement CardEventProvider receive onCreate when attached to the window,
 * and onPause then onDestroy when detached.
 */
package cool.blaster.ui.ideas.idea_cards

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.InterviewIdeaCard
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.cards.CardIdeaView
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.CardEventProvider

class IdeaCardsAdapter(
        var ideaName: String?
) : RecyclerView.Adapter<RecyclerListView.Holder>() {
    val items = ArrayList<InterviewIdeaCard>()
    var currentScrollState: Int = RecyclerView.SCROLL_STATE_IDLE
    var fragmentCardProvider: CardMediaView.FragmentCardProvider? = null
    /**
     * The lambda reads currentScrollState on every call, so views bound earlier see later updates
     * to that field without being rebound.
     */
    private var scrollStateProvider: () -> Int = { currentScrollState }

    /**
     * Replaces the list wholesale and redraws every row. The elements of newItems are copied into
     * items, so later changes to the passed list itself are not seen.
     */
    fun setItems(newItems: ArrayList<InterviewIdeaCard>) {
        this.items.clear()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
    ): RecyclerListView.Holder {
        return RecyclerListView.Holder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.item_card_idea, parent, false
                )
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        // item_card_idea must inflate to a CardIdeaView root for this cast to succeed. For
        // example, a card with id 42 gets the player tag idea_42.
        val cardView = holder.itemView as CardIdeaView
        val card = items[position]
        cardView.playerTag = "idea_" + card.id
        cardView.scrollState = scrollStateProvider
        cardView.setFragmentProvider(fragmentCardProvider)
        cardView.bindCards(ideaName, card)
    }

    override fun onViewAttachedToWindow(
            holder: RecyclerListView.Holder
    ) {
        super.onViewAttachedToWindow(holder)
        if (holder.itemView is CardEventProvider)
            (holder.itemView as CardEventProvider).onCreate("CardsAdapter.onViewAttachedToWindow")
    }

    override fun onViewDetachedFromWindow(
            holder: RecyclerListView.Holder
    ) {
        super.onViewDetachedFromWindow(holder)
        if (holder.itemView is CardEventProvider) {
            (holder.itemView as CardEventProvider).onPause("CardsAdapter.onViewDetachedFromWindow")
            (holder.itemView as CardEventProvider).onDestroy("CardsAdapter.onViewDetachedFromWindow")
        }
    }
}
