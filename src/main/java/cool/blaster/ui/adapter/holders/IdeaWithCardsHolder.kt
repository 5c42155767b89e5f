/*
 * Idea row that also lists the idea's cards in a nested list. Construction wires that list to its
 * own adapter, and bind fills the parent's views and then hands the idea to the adapter. The
 * nested cards' animation is switched through toggleCardsAnimationState.
 */
package cool.blaster.ui.adapter.holders

import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.Idea
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.ideas.ideas_list.IdeasCardsAdapter
import cool.blaster.util.dp

open class IdeaWithCardsHolder(containerView: View) : IdeaHolder(containerView) {

    val ideasAdapter = IdeasCardsAdapter()
    val recycler: RecyclerView = containerView.findViewById(R.id.recycler)

    init {
        recycler.adapter = ideasAdapter
        // Each card gets a 2.5 dp margin. Item and layout animations are turned off, so rebinding
        // the list does not animate.
        recycler.addItemDecoration(MarginItemDecoration(recycler.dp(2.5f)))
        recycler.setHasFixedSize(true)
        recycler.itemAnimator = null
        recycler.layoutAnimation = null

        // Repeats the selectable background from IdeaHolder, and subclasses may replace it in
        // bind.
        val outValue = TypedValue()
        containerView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        itemView.setBackgroundResource(outValue.resourceId)
    }

    override fun bind(idea: Idea) {
        super.bind(idea)

        ideasAdapter.setItems(idea)
    }

    fun toggleCardsAnimationState(enabled: Boolean) {
        ideasAdapter.toggleAnimationState(enabled)
    }
}
