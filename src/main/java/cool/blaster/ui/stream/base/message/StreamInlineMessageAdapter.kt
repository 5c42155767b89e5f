/*
 * Keeps an unbounded list of messages keyed by id. A new message replaces the entry with the same
 * id, or is put on top if there is none. removeById drops every entry with that id and only
 * refreshes the list when something was removed.
 */
package cool.blaster.ui.stream.base.message

import cool.blaster.api.data.UserData

import java.util.UUID

class StreamInlineMessageAdapter(
    onUserClicks: (UserData) -> Unit
) : StreamMessageAdapter(onUserClicks) {

    override fun onNewMessage(newMessage: StreamNewMessageListItem) {
        val newList = items.toMutableList()
        newList.withIndex()
            .firstOrNull { (_, item) -> item.id == newMessage.id }
            ?.let { newList[it.index] = newMessage }
            ?: newList.add(0, newMessage)
        setItems(newList)
    }

    fun removeById(id: UUID) {
        val newList = items.toMutableList()
        if (newList.removeAll { it.id == id }) {
            setItems(newList)
        }
    }

}
