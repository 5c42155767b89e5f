/*
 * Abstract RecyclerView holder for add entries; subclasses implement bind to fill itemView from an
 * AddListItem.
 */
package cool.blaster.ui.adapter.cards.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.ui.adapter.cards.items.AddListItem

abstract class BaseAddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: AddListItem)

}
