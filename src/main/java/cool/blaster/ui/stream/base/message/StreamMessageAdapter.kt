/*
 * Base adapter for stream message lists. It inflates one message row per holder and passes the
 * user-click callback to each bound row. Subclasses decide how incoming messages change the list.
 */
package cool.blaster.ui.stream.base.message

import android.view.ViewGroup

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.inflate

abstract class StreamMessageAdapter(
    private val onUserClicks: (UserData) -> Unit
) : BaseAdapter<StreamNewMessageListItem, StreamMessageAdapter.StreamMessageViewHolder>() {

    class StreamMessageViewHolder(
        parentView: ViewGroup,
        private val onUserClicks: (UserData) -> Unit
    ) : BaseViewHolder<StreamNewMessageListItem>(parentView.inflate(R.layout.item_stream_message)) {

        /**
         * The callback is set on the row view before the item is bound to it.
         */
        override fun bind(item: StreamNewMessageListItem) = with(containerView) {
            findViewById<StreamMessageView>(cool.blaster.app.R.id.streamMessageView).onUserClicks = onUserClicks
            findViewById<StreamMessageView>(cool.blaster.app.R.id.streamMessageView).bind(item)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StreamMessageViewHolder(parent, onUserClicks)

    /**
     * Implementations choose whether the new message replaces an existing entry, is put on top, or
     * is dropped.
     */
    abstract fun onNewMessage(newMessage: StreamNewMessageListItem)

}
