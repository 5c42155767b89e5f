/*
 * Shows at most two broadcast messages, and each message removes itself from the list three
 * seconds after it is bound. onNewMessage replaces a system message of the same type in place or
 * puts the new message on top. The diff callback treats same-type system messages as one row, so a
 * replacement updates that row. Each view holder owns a main-thread handler that runs its timed
 * removal.
 */
package cool.blaster.ui.stream.base.message

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil

import cool.blaster.api.data.UserData
import cool.blaster.app.R
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseItemDiffCallback
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.inflate

class StreamBroadcastMessageAdapter(
    private val onUserClicks: (UserData) -> Unit
) : BaseAdapter<StreamNewMessageListItem, StreamBroadcastMessageAdapter.BroadcastMessageViewHolder>() {

    /**
     * Declared inner so the delayed removal can read and replace the adapter's items.
     */
    inner class BroadcastMessageViewHolder(
        parentView: ViewGroup,
        private val onUserClicks: (UserData) -> Unit
    ) : BaseViewHolder<StreamNewMessageListItem>(parentView.inflate(cool.blaster.R.layout.item_stream_message)) {

        private val handler = Handler(Looper.getMainLooper())

        override fun bind(item: StreamNewMessageListItem) {
            with(containerView) {
                findViewById<StreamMessageView>(R.id.streamMessageView).onUserClicks = onUserClicks
                findViewById<StreamMessageView>(R.id.streamMessageView).bind(item)
            }
            // Clears the timer from an earlier bind of this recycled holder, so only the currently
            // bound item is scheduled for removal.
            handler.removeCallbacksAndMessages(null)
            // Drop the shown message from the list after a delay
            handler.postDelayed({
                // The filter runs against the list as it is when the timer fires, so an item that
                // has already gone leaves the list unchanged.
                setItems(items.filterNot { it.id == item.id })
            }, 3000L)
        }

        override fun onDetachedFromWindow() {
            // A detached holder no longer removes its item, so that item stays in the list.
            handler.removeCallbacksAndMessages(null)
        }

    }

    class StreamBroadcastMessageDiffCallback(
        oldList: List<StreamNewMessageListItem>,
        newList: List<StreamNewMessageListItem>
    ) : BaseItemDiffCallback<StreamNewMessageListItem>(oldList, newList) {

        override fun areItemsTheSame(
            oldItem: StreamNewMessageListItem,
            newItem: StreamNewMessageListItem
        ): Boolean {
            // Two system messages of the same type count as the same row even with different ids;
            // all other pairs use the base comparison.
            if (oldItem is StreamNewMessageListItem.SystemMessage && newItem is StreamNewMessageListItem.SystemMessage &&
                oldItem.type == newItem.type) {
                return true
            }
            return super.areItemsTheSame(oldItem, newItem)
        }

    }

    fun onNewMessage(newMessage: StreamNewMessageListItem) {
        // New messages are dropped, not queued, while two are shown, and this includes same-type
        // system replacements.
        if (itemCount >= 2) {
            return
        }
        val newList = items.toMutableList()
        // Only a system message can replace an existing one, and only one of the same type; every
        // other message goes to index 0.
        newList.withIndex()
            .firstOrNull { (_, item) ->
                item is StreamNewMessageListItem.SystemMessage
                    && newMessage is StreamNewMessageListItem.SystemMessage
                    && item.type == newMessage.type
            }?.let { newList[it.index] = newMessage }
            ?: newList.add(0, newMessage)
        setItems(newList)
    }

    override fun diffCallback(
        oldItems: List<StreamNewMessageListItem>,
        newItems: List<StreamNewMessageListItem>
    ): DiffUtil.Callback = StreamBroadcastMessageDiffCallback(oldItems, newItems)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) = BroadcastMessageViewHolder(parent, onUserClicks)

}
