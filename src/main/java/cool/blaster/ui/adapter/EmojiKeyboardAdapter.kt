/*
 * Shows one emoji page: the constructor's page index picks an entry of EmojiData.data, whose size
 * is the item count and whose entries are bound into EmojiCell views by position.
 */
package cool.blaster.ui.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.ui.widget.EmojiCell
import cool.blaster.ui.widget.RecyclerListView
import cool.emoji.EmojiData

class EmojiKeyboardAdapter(private val page: Int) : RecyclerView.Adapter<RecyclerListView.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
        return RecyclerListView.Holder(EmojiCell(parent.context))
    }

    override fun getItemCount(): Int {
        return EmojiData.data[page].size
    }

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        val cell = holder.itemView as EmojiCell
        val emoji = EmojiData.data[page][position]
        cell.setEmoji(emoji)
    }
}
