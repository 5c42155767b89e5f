/*
 * Binds an outgoing message by handing it to an OutMessageView, which is the holder's item view
 * and is created from the context by default.
 */
package cool.blaster.ui.chat.message

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.api.data.MessageData
import cool.blaster.ui.widget.OutMessageView

class MessageOutViewHolder(
	val context: Context,
	private val outMessageView: OutMessageView = OutMessageView(context),
) : RecyclerView.ViewHolder(outMessageView) {

	fun bind(message: MessageData) {
		outMessageView.setMessage(message)
	}
}
