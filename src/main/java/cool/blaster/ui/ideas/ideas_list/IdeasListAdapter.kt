/*
 * Backs the ideas list: row 0 is the IdeasHeader entry, bound with the promo banners, and the
 * ideas from the response follow it. setItems replaces both lists and reloads everything.
 * toggleCardsAnimationState sends a payload to card rows, which the three-argument
 * onBindViewHolder forwards to the holder without a full rebind. View types are the layout
 * resource ids that each Idea reports, so onCreateViewHolder can inflate the view type directly.
 */
package cool.blaster.ui.ideas.ideas_list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.Idea
import cool.blaster.api.data.IdeasHeader
import cool.blaster.api.data.IdeasResponse
import cool.blaster.api.data.PromoBanner
import cool.blaster.ui.adapter.holders.IdeaHolder
import cool.blaster.ui.adapter.holders.IdeaWithActionHolder
import cool.blaster.ui.adapter.holders.IdeaWithCardsHolder

internal class IdeasListAdapter(val fragment: IdeasFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * This marker goes in slot 0 of the payload array, and the Boolean flag goes in slot 1.
         */
        const val PAYLOAD_TOGGLE_ANIMATION_STATE = 12
    }

    /**
     * The promo banners are kept apart from items and used only when binding the header row.
     */
    val promos = ArrayList<PromoBanner>()
    val items = ArrayList<Idea>()

    /**
     * Both lists are cleared first, so repeated calls replace the data rather than append to it.
     * IdeasHeader is added at index 0, so the ideas start at position 1; a response with 3 ideas
     * gives 4 items.
     */
    fun setItems(ideas: IdeasResponse) {
        promos.clear()
        items.clear()
        promos.addAll(ideas.banners)
        items.add(IdeasHeader)
        items.addAll(ideas.ideas)
        notifyDataSetChanged()
    }

    /**
     * Every position is scanned, but only item_idea and item_idea_with_action rows are notified,
     * each with the payload [12, enabled].
     */
    fun toggleCardsAnimationState(enabled: Boolean) {
        for (position in items.indices) {
            when (items[position].getItemViewType()) {
                R.layout.item_idea, R.layout.item_idea_with_action -> {
                    notifyItemChanged(
                        position, arrayOf(
                            PAYLOAD_TOGGLE_ANIMATION_STATE,
                            enabled
                        )
                    )
                }
            }
        }
    }

    /**
     * The view type is the item's own layout id, so the header and the ideas can share this list.
     */
    override fun getItemViewType(position: Int) = items[position].getItemViewType()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // item_idea rows get IdeaWithCardsHolder and item_idea_with_action rows get
        // IdeaWithActionHolder. The header is built from the context, not inflated here, and any
        // other layout id is inflated into a plain IdeaHolder.
        return when (viewType) {
            R.layout.item_idea ->
                IdeaWithCardsHolder(
                    LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                )
            R.layout.item_idea_with_action ->
                IdeaWithActionHolder(
                    LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                )
            R.layout.item_ideas_header ->
                ChallengesHeaderHolder(parent.context)
            else ->
                IdeaHolder(
                    LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                )
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isNotEmpty()) {
            // Only the first payload is read. Its slot 0 selects the action and its slot 1 carries
            // the animation flag.
            when ((payloads[0] as Array<*>)[0]) {
                PAYLOAD_TOGGLE_ANIMATION_STATE -> {
                    when (this.getItemViewType(position)) {
                        R.layout.item_idea, R.layout.item_idea_with_action -> {
                            (holder as IdeaWithCardsHolder).toggleCardsAnimationState((payloads[0] as Array<*>)[1] as Boolean)
                        }
                    }
                }
            }
        } else {
            // With no payload, RecyclerView expects a full bind, so the call falls through to the
            // two-argument overload.
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only position 0 with the header type gets the promos. Each later position is bound with
        // its own Idea, and position 0 of any other type is left unbound.
        if (position == 0 && getItemViewType(position) == R.layout.item_ideas_header) {
            (holder as ChallengesHeaderHolder).bind(promos)
        } else if (position > 0) {
            (holder as IdeaHolder).bind(items[position])
        }
    }
}
