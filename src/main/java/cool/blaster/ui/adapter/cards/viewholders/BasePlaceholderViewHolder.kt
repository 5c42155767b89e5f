/*
 * Declares the base for placeholder rows, each of which must fill itself from a
 * PlaceholderListItem.
 */
package cool.blaster.ui.adapter.cards.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.ui.adapter.cards.items.PlaceholderListItem

abstract class BasePlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: PlaceholderListItem)
}
