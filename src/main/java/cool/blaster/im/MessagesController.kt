package cool.blaster.im

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import cool.blaster.api.data.DialogData
import cool.blaster.api.data.MessageData
import cool.blaster.api.data.SendMessageResponse
import cool.blaster.api.method.ChatRequest
import cool.blaster.api.method.DialogsListRequest
import cool.blaster.api.method.GetMessagesRequest
import cool.blaster.api.method.SeenDialog
import cool.blaster.api.method.SendMessage
import cool.blaster.app.AccountManager
import cool.blaster.app.NotificationCenter
import cool.blaster.util.TimeUtil
import cool.blaster.util.postUI
import cool.blaster.util.ts
import java.util.concurrent.Executors

/**
 * The dialog list and the open chats, kept on the UI thread.
 *
 * Notifications: imEngineState when the list starts or stops loading; dialogsAdapterInserted,
 * dialogsAdapterRemoved, dialogsAdapterMoved and dialogsAdapterChanged (position, count) or (from,
 * to) for rows inserted, removed, moved or changed, position 0 being the first dialog;
 * messagesNewState (userId) when a chat starts or stops loading; messagesNewList (userId, messages
 * oldest first, true for the first page / false for an older one); messagesUpdated (userId) once a
 * chat load is over; messagesNewItem (message) for every new, sent or failed message;
 * messagesSendDone (message) once the server took a sent message.
 */
object MessagesController {

    private const val DIALOGS_PAGE = 20
    private const val MESSAGES_PAGE = 30

    /**
     * A dialog whose last message changes is replaced by a copy, so the old list handed to
     * DialogsDiffCallback keeps what the rows show.
     */
    private var dialogs: ArrayList<DialogData> = MessagesDatabase.loadDialogs()

    // Dialogs opened through needDialog that are not in the list yet, by user id
    private val chats = HashMap<Long, DialogData>()

    private var loading = false
    private var loadedAllDialogs = false
    private val loadingMessages = HashSet<Long>()
    private val loadedAllMessages = HashSet<Long>()
    private val dialogCallbacks = HashMap<Long, ArrayList<(DialogData) -> Unit>>()

    // Sends run one by one on their own thread: Method.execute(callback) would cancel a send still
    // in flight.
    private val sendExecutor = Executors.newSingleThreadExecutor()

    fun isLoading() = loading

    fun dialogsSize() = dialogs.size

    fun getDialog(index: Int): DialogData? = dialogs.getOrNull(index)

    fun getDialogByUserId(userId: Long): DialogData? = dialogs.find { it.user.id == userId } ?: chats[userId]

    fun isLoadingMessages(userId: Long) = loadingMessages.contains(userId)

    fun isLoadedAllMessages(userId: Long) = loadedAllMessages.contains(userId)

    fun updateDialogs() {
        postUI { load(0) }
    }

    /**
     * Loads the page of dialogs that starts at offset; offset 0 replaces the list.
     */
    fun load(offset: Int) {
        if (loading || (offset > 0 && loadedAllDialogs)) return
        loading = true
        NotificationCenter.postNotification(NotificationCenter.imEngineState)
        DialogsListRequest(DIALOGS_PAGE, offset).executeUI { response, _ ->
            loading = false
            if (response != null) {
                response.dialogs.forEach { it.fixMessages() }
                val loaded = response.dialogs.map { keepUnsent(it, getDialogByUserId(it.user.id)) }
                if (offset == 0) {
                    setDialogs(loaded)
                    // Unread counts and users may have changed without a new last message.
                    NotificationCenter.postNotification(NotificationCenter.dialogsAdapterChanged, 0, dialogs.size)
                } else {
                    setDialogs(dialogs + loaded.filter { dialog -> dialogs.none { it.user.id == dialog.user.id } })
                }
                loadedAllDialogs = response.dialogs.size < DIALOGS_PAGE || dialogs.size >= response.count
                chats.keys.removeAll { userId -> dialogs.any { it.user.id == userId } }
            }
            NotificationCenter.postNotification(NotificationCenter.imEngineState)
        }
    }

    /**
     * Loads the chat with userId: its dialog and newest messages, or with fromMessageId the page
     * older than that message. The callback gets the dialog.
     */
    fun needDialog(userId: Long, fromMessageId: Long = 0, callback: ((DialogData) -> Unit)? = null) {
        callback?.let { dialogCallbacks.getOrPut(userId) { arrayListOf() }.add(it) }
        if (loadingMessages.contains(userId)) return
        loadingMessages.add(userId)
        NotificationCenter.postNotification(NotificationCenter.messagesNewState, userId)
        if (fromMessageId > 0) {
            loadMessages(userId, fromMessageId)
            return
        }
        ChatRequest(userId).executeUI { chat, _ ->
            if (chat == null) {
                finishLoading(userId)
                return@executeUI
            }
            val dialog = chat.dialog
            dialog.fixMessages()
            if (dialogs.none { it.user.id == userId }) {
                chats[userId] = keepUnsent(dialog, chats[userId])
            }
            dialogCallbacks.remove(userId)?.forEach { it(getDialogByUserId(userId)!!) }
            loadMessages(userId, 0)
        }
    }

    private fun loadMessages(userId: Long, fromMessageId: Long) {
        GetMessagesRequest(userId, fromMessageId).executeUI { page, _ ->
            if (page != null) {
                if (page.size < MESSAGES_PAGE) loadedAllMessages.add(userId) else loadedAllMessages.remove(userId)
                val messages = ArrayList<MessageData>(page.reversed())
                if (fromMessageId == 0L) {
                    getDialogByUserId(userId)?.getMessages()?.filter { it.isFakeMessage }
                        ?.sortedBy { it.needCreatedAtTs() }?.let(messages::addAll)
                }
                messages.forEach { it.userIdDialog = userId }
                loadingMessages.remove(userId)
                NotificationCenter.postNotification(NotificationCenter.messagesNewList, userId, messages, fromMessageId == 0L)
            }
            finishLoading(userId)
        }
    }

    private fun finishLoading(userId: Long) {
        loadingMessages.remove(userId)
        val callbacks = dialogCallbacks.remove(userId)
        getDialogByUserId(userId)?.let { dialog -> callbacks?.forEach { it(dialog) } }
        NotificationCenter.postNotification(NotificationCenter.messagesNewState, userId)
        NotificationCenter.postNotification(NotificationCenter.messagesUpdated, userId)
    }

    /**
     * Finds a dialog by its own id and hands it to the callback; nothing happens if it is unknown.
     */
    fun needFullDialog(dialogId: Long, callback: (DialogData) -> Unit) {
        (dialogs.find { it.id == dialogId } ?: chats.values.find { it.id == dialogId })?.let(callback)
    }

    /**
     * A dialog from the socket (dialog.new, dialog.updated) takes the place of the stored one.
     */
    fun newDialog(dialog: DialogData) = postUI {
        dialog.fixMessages()
        val userId = dialog.user.id
        chats.remove(userId)
        setDialogs(dialogs.filter { it.user.id != userId } + keepUnsent(dialog, getDialogByUserId(userId)))
    }

    /**
     * Adds an incoming message (socket, or a dialog's last message) to its dialog and posts
     * messagesNewItem. A message from an unknown dialog reloads the list.
     */
    fun newMessage(message: MessageData) = postUI {
        val dialog = dialogs.find { it.id == message.dialogId } ?: chats.values.find { it.id == message.dialogId }
        if (dialog == null) {
            if (!message.isOutMessage) message.userIdDialog = message.userId
            load(0)
        } else {
            message.userIdDialog = dialog.user.id
            if (!dialog.getMessages().contains(message)) {
                val unread = if (message.isOutMessage) 0 else dialog.unreadCount + 1
                putDialog(dialog.copy(unreadCount = unread, _messages = withMessage(dialog, message)))
            }
        }
        NotificationCenter.postNotification(NotificationCenter.messagesNewItem, message)
    }

    /**
     * Shows the message at once as sending (state 1), then as sent, or as failed (state 2).
     */
    fun sendMessage(userId: Long, text: String) {
        val now = ts()
        val message = MessageData(-now, false, getDialogByUserId(userId)?.id ?: 0, AccountManager.user.id, text,
            TimeUtil.timeMilsToTimestamp(now).replace(' ', 'T'), now, "message")
        message.userIdDialog = userId
        message.messageState = MessageData.SENDING
        getDialogByUserId(userId)?.let { putDialog(it.copy(_messages = withMessage(it, message))) }
        NotificationCenter.postNotification(NotificationCenter.messagesNewItem, message)

        sendExecutor.execute {
            val response = runCatching { SendMessage(userId, text).execute().first }.getOrNull()
            postUI { onMessageSent(userId, message, response) }
        }
    }

    private fun onMessageSent(userId: Long, message: MessageData, response: SendMessageResponse?) {
        if (response == null) {
            message.messageState = MessageData.ERROR
            MessagesDatabase.saveDialogs(dialogs)
            NotificationCenter.postNotification(NotificationCenter.messagesNewItem, message)
            return
        }
        val sent = response.message
        sent.oldTmpId = message.id
        sent.userIdDialog = userId
        sent.messageState = MessageData.DEFAULT
        val old = getDialogByUserId(userId)
        val dialog = response.dialog ?: old
        if (dialog != null) {
            val messages = ArrayList(old?.getMessages() ?: dialog.getMessages())
            messages.remove(message)
            messages.remove(sent)
            messages.add(0, sent)
            putDialog(dialog.copy(unreadCount = 0, _messages = messages))
        }
        NotificationCenter.postNotification(NotificationCenter.messagesNewItem, sent)
        NotificationCenter.postNotification(NotificationCenter.messagesSendDone, sent)
    }

    /**
     * Drops a message that failed to send from its dialog.
     */
    fun deleteErrorMessage(message: MessageData) {
        val dialog = getDialogByUserId(message.userIdDialog ?: return) ?: return
        putDialog(dialog.copy(_messages = ArrayList(dialog.getMessages().filter { it != message })))
    }

    /**
     * Marks the dialog read here and on the server. While the chat loads, the load itself marks it
     * read (and a SeenDialog on the same path would cancel it).
     */
    fun seenDialog(userId: Long) {
        val dialog = getDialogByUserId(userId) ?: return
        if (dialog.unreadCount == 0) return
        dialog.unreadCount = 0
        changed(dialog)
        if (!isLoadingMessages(userId)) {
            SeenDialog(userId).executeIgnore()
        }
    }

    /**
     * The user's new cards were watched: the dialog's avatar stops showing unseen cards.
     */
    fun seenNewCards(userId: Long) {
        val dialog = getDialogByUserId(userId) ?: return
        dialog.user.unseenCards = false
        changed(dialog)
    }

    fun removeDialog(userId: Long) {
        chats.remove(userId)
        setDialogs(dialogs.filter { it.user.id != userId })
    }

    fun clearDatabase() = postUI {
        chats.clear()
        loadedAllDialogs = false
        loadedAllMessages.clear()
        setDialogs(emptyList())
    }

    private fun withMessage(dialog: DialogData, message: MessageData) =
        ArrayList(dialog.getMessages()).apply { add(0, message) }

    /**
     * A dialog from the server carries only its last messages; messages not sent yet (fake ids)
     * are taken over from the stored copy.
     */
    private fun keepUnsent(dialog: DialogData, old: DialogData?): DialogData {
        val unsent = old?.getMessages()?.filter { it.isFakeMessage && !dialog.getMessages().contains(it) }
        if (unsent.isNullOrEmpty()) return dialog
        return dialog.copy(_messages = ArrayList(dialog.getMessages() + unsent))
    }

    /**
     * Puts the dialog in the list in place of the one with the same user.
     */
    private fun putDialog(dialog: DialogData) {
        chats.remove(dialog.user.id)
        setDialogs(dialogs.filter { it.user.id != dialog.user.id } + dialog)
    }

    private fun changed(dialog: DialogData) {
        val index = dialogs.indexOf(dialog)
        if (index != -1) {
            NotificationCenter.postNotification(NotificationCenter.dialogsAdapterChanged, index, 1)
        }
        MessagesDatabase.saveDialogs(dialogs)
    }

    /**
     * Sorts the dialogs newest first, posts the row changes against the current list and stores
     * the new list.
     */
    private fun setDialogs(newDialogs: List<DialogData>) {
        val sorted = ArrayList(newDialogs.sortedByDescending { it.getMessages().firstOrNull()?.needCreatedAtTs() ?: 0L })
        val diff = DiffUtil.calculateDiff(DialogsDiffCallback(dialogs, sorted))
        dialogs = sorted
        diff.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = NotificationCenter.postNotification(NotificationCenter.dialogsAdapterInserted, position, count)
            override fun onRemoved(position: Int, count: Int) = NotificationCenter.postNotification(NotificationCenter.dialogsAdapterRemoved, position, count)
            override fun onMoved(fromPosition: Int, toPosition: Int) = NotificationCenter.postNotification(NotificationCenter.dialogsAdapterMoved, fromPosition, toPosition)
            override fun onChanged(position: Int, count: Int, payload: Any?) = NotificationCenter.postNotification(NotificationCenter.dialogsAdapterChanged, position, count)
        })
        MessagesDatabase.saveDialogs(sorted)
    }
}
