/*
 * Shows a list of icebreaker titles in a RecyclerView. setItems replaces the whole list and
 * redraws every row. Each row it creates gets the same click callback, and that callback receives
 * the row's bound item.
 */
package cool.blaster.ui.match.icebreakers

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class IcebreakerAdapter(private val onItemClicks: (IcebreakerListItem) -> Unit) :
    RecyclerView.Adapter<IcebreakerViewHolder>() {
    private var items: List<IcebreakerListItem> = emptyList()

    /**
     * Stores the list it is given without copying it and redraws all rows, because no per-item
     * changes are computed.
     */
    fun setItems(items: List<IcebreakerListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IcebreakerViewHolder {
        return IcebreakerViewHolder(parent, onItemClicks)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: IcebreakerViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
