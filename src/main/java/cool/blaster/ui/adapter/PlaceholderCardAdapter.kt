/*
 * Shows exactly one placeholder card that fills the list: onCreateViewHolder inflates the card
 * layout, and onBindViewHolder finds its LoadingAnimationView and asks it to start through
 * runOnDraw.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.cards.LoadingAnimationView
import cool.blaster.util.runOnDraw

class PlaceholderCardAdapter : RecyclerView.Adapter<RecyclerListView.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
        return RecyclerListView.Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card_placeholder, parent, false).apply {
            // Replaces the inflated layout params so the single card fills the RecyclerView in
            // both directions.
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        })
    }

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        holder.itemView.findViewById<LoadingAnimationView>(R.id.loadingView).apply {
            // The start call is wrapped in runOnDraw instead of being made directly during
            // binding.
            runOnDraw { start() }
        }
    }

    override fun getItemCount() = 1

}
