/*
 * Tells RecyclerView's DiffUtil how two dialog list snapshots differ. Rows are matched by the id
 * of the dialog's user. A matched row counts as unchanged only when its first message has the same
 * id and creation timestamp in both lists.
 */
package cool.blaster.im

import androidx.recyclerview.widget.DiffUtil
import cool.blaster.api.data.DialogData

class DialogsDiffCallback(
    private val oldList: ArrayList<DialogData>,
    private val newList: ArrayList<DialogData>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMatch = oldList[oldItemPosition]
        val newMatch = newList[newItemPosition]

        return oldMatch.user.id == newMatch.user.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A dialog with no messages in either list is always reported as changed, so its row is
        // rebound on every diff.
        val oldLastMessage = oldList[oldItemPosition].getMessages().firstOrNull() ?: return false
        val newLastMessage = newList[newItemPosition].getMessages().firstOrNull() ?: return false

        return oldLastMessage.id == newLastMessage.id && oldLastMessage.needCreatedAtTs() == newLastMessage.needCreatedAtTs()
    }
}
