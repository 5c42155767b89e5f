package cool.blaster.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import cool.blaster.R
import cool.blaster.app.NotificationCenter
import cool.blaster.im.MessagesController
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.TimeUtil
import cool.blaster.util.inflate

/**
 * The dialog list of the Chat tab, read straight from MessagesController. Position 0 is an empty
 * header, so dialog i sits at position i + 1. The header is 1 px high: a 0-height row never counts
 * as shown, so the list at its top would report it can scroll up and block pull-to-refresh. Row
 * changes arrive as notifications dialogsAdapterInserted, dialogsAdapterRemoved,
 * dialogsAdapterMoved and dialogsAdapterChanged.
 */
class DialogsAdapter : RecyclerView.Adapter<RecyclerListView.Holder>(), LifecycleEventObserver,
    NotificationCenter.NotificationCenterDelegate {

    override fun getItemCount() = MessagesController.dialogsSize() + 1

    override fun getItemViewType(position: Int) = if (position == 0) 0 else R.layout.item_dialog

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecyclerListView.Holder(if (viewType == 0) View(parent.context).apply { minimumHeight = 1 } else parent.inflate(R.layout.item_dialog))

    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        val dialog = MessagesController.getDialog(position - 1) ?: return
        val lastMessage = dialog.getMessages().firstOrNull()
        with(holder.itemView) {
            findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(dialog.defaultAvatar)
            findViewById<TextView>(R.id.nameText).text = dialog.user.name
            findViewById<TextView>(R.id.messageText).text = dialog.getLastText(true)
            findViewById<TextView>(R.id.timeText).text = lastMessage?.let { TimeUtil.getMessagesParsedDate(it.needCreatedAtTs()) }
            findViewById<TextView>(R.id.unreadCountText).apply {
                isVisible = dialog.unreadCount > 0
                text = dialog.unreadCount.toString()
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        NotificationCenter.addObserver(this, NotificationCenter.dialogsAdapterInserted)
        NotificationCenter.addObserver(this, NotificationCenter.dialogsAdapterRemoved)
        NotificationCenter.addObserver(this, NotificationCenter.dialogsAdapterMoved)
        NotificationCenter.addObserver(this, NotificationCenter.dialogsAdapterChanged)
        // Changes made while detached were not followed.
        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        NotificationCenter.removeObserver(this, NotificationCenter.dialogsAdapterInserted)
        NotificationCenter.removeObserver(this, NotificationCenter.dialogsAdapterRemoved)
        NotificationCenter.removeObserver(this, NotificationCenter.dialogsAdapterMoved)
        NotificationCenter.removeObserver(this, NotificationCenter.dialogsAdapterChanged)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        val first = args[0] as Int + 1
        when (id) {
            NotificationCenter.dialogsAdapterInserted -> notifyItemRangeInserted(first, args[1] as Int)
            NotificationCenter.dialogsAdapterRemoved -> notifyItemRangeRemoved(first, args[1] as Int)
            NotificationCenter.dialogsAdapterMoved -> notifyItemMoved(first, args[1] as Int + 1)
            NotificationCenter.dialogsAdapterChanged -> notifyItemRangeChanged(first, args[1] as Int)
        }
    }

    /**
     * On resume the rows are bound again, so times like "today" stay true.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            notifyItemRangeChanged(1, MessagesController.dialogsSize())
        }
    }
}
