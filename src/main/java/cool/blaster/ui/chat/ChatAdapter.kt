/*
 * Keeps the ordered list that a chat RecyclerView shows: real messages mixed with the ChatLoader
 * and ChatSuggestions marker objects. Each item's getItemViewType returns a layout id, and
 * onCreateViewHolder and onBindViewHolder both switch on that id, so a holder's type always
 * matches its item. The list changes in four ways: it is replaced wholesale, one message is added
 * or replaced (matched by id or oldTmpId), one is removed, or an older page is put at the top.
 * Each of these paths recomputes isNeedToShowTime, and 30 serves as the page-size threshold
 * throughout. The icebreakers list is shared with the suggestions row, which binds all of it.
 */
package cool.blaster.ui.chat

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import cool.blaster.R
import cool.blaster.api.data.ChatLoader
import cool.blaster.api.data.ChatSuggestions
import cool.blaster.api.data.MessageData
import cool.blaster.api.data.UserData
import cool.blaster.im.MessagesController
import cool.blaster.ui.chat.following.ChatFollowingCardViewHolder
import cool.blaster.ui.chat.message.MessageInViewHolder
import cool.blaster.ui.chat.message.MessageOutViewHolder
import cool.blaster.ui.chat.reaction.ChatReactionHolder
import cool.blaster.ui.chat.suggetions.SuggestionsViewHolder
import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem
import cool.blaster.ui.widget.FooterProgress
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.TimeUtil
import cool.blaster.util.inflate

/**
 * user supplies the id for MessagesController queries and sends, and is passed to the reaction
 * holders and to the following card.
 */
class ChatAdapter(var user: UserData) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Adapter positions are indexes into this list, so the ChatLoader and ChatSuggestions markers
     * take up positions like real messages.
     */
    private val messages = ArrayList<MessageData>()
    private var icebreakers: List<MessageIcebreakerListItem> = emptyList()

    fun setIcebreakers(icebreakers: List<MessageIcebreakerListItem>) {
        this.icebreakers = icebreakers
        // A full refresh is used because any suggestions row binds the whole icebreaker list.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        R.layout.item_message_in -> MessageInViewHolder(parent.context)
        R.layout.item_message_out -> MessageOutViewHolder(context = parent.context)
        R.layout.item_message_loader -> RecyclerListView.Holder(
            FooterProgress(parent.context)
                .apply { layoutParams = RecyclerView.LayoutParams(-1, -2) },
        )

        R.layout.item_message_following -> ChatFollowingCardViewHolder(parent.inflate(R.layout.item_message_following))
        R.layout.item_message_reaction_in -> ChatReactionHolder(parent, true, user)
        R.layout.item_message_reaction_out -> ChatReactionHolder(parent, false, user)
        R.layout.item_message_suggestions -> SuggestionsViewHolder(parent) {
            // Tapping a suggestion sends its msg to this chat's user through MessagesController.
            MessagesController.sendMessage(user.id, it.msg)
        }.apply {
            // The suggestions item fills the height left over by the other children
            if (ViewCompat.isLaidOut(parent) && parent.isLayoutRequested.not()) {
                itemView.updateLayoutParams<ViewGroup.LayoutParams> {
                    // Example: a parent measured at 1000 with 20 top and 20 bottom padding, whose
                    // children other than the last sum to 300, gives 1000 - 20 - 20 - 300 = 660.
                    height = parent.measuredHeight - parent.paddingBottom - parent.paddingTop - parent.children.toList().dropLast(
                        1
                    ).sumOf { it.measuredHeight }
                }
            } else {
                // Before the first layout pass the measurements are not valid yet, so the height
                // is set on the next layout change.
                parent.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // The listener removes itself, so the height is computed only once.
                        view.removeOnLayoutChangeListener(this)
                        itemView.updateLayoutParams<ViewGroup.LayoutParams> {
                            height =
                                parent.measuredHeight - parent.paddingBottom - parent.paddingTop - parent.children.toList().dropLast(1).sumOf { it.measuredHeight }
                        }
                    }
                })
            }
        }

        else -> object : ViewHolder(View(parent.context)) {}
    }

    fun removeMessage(message: MessageData) {
        val idx = indexOfMessage(message)
        // A message that is not in the list is ignored.
        if (idx == -1) return

        messages.removeAt(idx)
        notifyDataSetChanged()
    }

    fun getMessage(pos: Int): MessageData? {
        return messages.getOrNull(pos)
    }

    fun addMessage(message: MessageData) {
        val idx = indexOfMessage(message)
        // When only suggestions are showing, the message takes their place, so the change is
        // reported at position 0.
        if (messages.contains(ChatSuggestions) && messages.size == 1) {
            messages.remove(ChatSuggestions)
            messages.add(message)
            notifyItemChanged(0)
        } else if (idx == -1) {
            messages.add(message)
            // If suggestions were present, removing them shifts positions, so a full refresh
            // replaces the single insert notice.
            if (messages.remove(ChatSuggestions)) {
                notifyDataSetChanged()
            } else {
                notifyItemInserted(messages.size - 1)
            }
        } else {
            // An existing entry is replaced at the same index, which keeps its position.
            messages.removeAt(idx)
            messages.add(idx, message)
            if (messages.remove(ChatSuggestions)) {
                notifyDataSetChanged()
            } else {
                notifyItemChanged(idx)
            }
        }
        // Only the placed message gets its time flag recomputed. The first row shows time only
        // when the whole history is loaded; other rows show it when TimeUtil.pastHour holds
        // against the previous row.
        val idx2 = indexOfMessage(message)
        if (idx2 == 0) {
            messages[idx2].isNeedToShowTime = isLoadedAllMessages()
        } else {
            messages[idx2].isNeedToShowTime = TimeUtil.pastHour(messages[idx2 - 1].needCreatedAtTs(), message.needCreatedAtTs())
        }
    }


    fun setMessages(newMessages: ArrayList<MessageData>) {
        // An empty result with no icebreakers keeps the current list and only forces the first row
        // to show its time.
        if (newMessages.isEmpty() && icebreakers.isEmpty()) {
            if (this.messages.size > 0) {
                this.messages[0].isNeedToShowTime = true
            }
            notifyDataSetChanged()
            return
        }

        this.messages.clear()
        val hasIcebreakers = icebreakers.isNotEmpty()
        val loadedAllMessages = MessagesController.isLoadedAllMessages(user.id)

        // Suggestions are shown alone only when the history is known to be empty and complete.
        if (newMessages.isEmpty() && hasIcebreakers && loadedAllMessages) {
            this.messages.add(ChatSuggestions)
        } else {
            // A full page of 30 or more gets a ChatLoader at the top, so older messages can be
            // paged in.
            if (newMessages.size >= 30) {
                this.messages.add(ChatLoader)
            }
            this.messages.addAll(newMessages)
            // A single following message plus icebreakers also gets the suggestions row after it.
            if (newMessages.size == 1 && hasIcebreakers) {
                if (newMessages.first().isFollowing()) this.messages.add(ChatSuggestions)
            }
        }
        if (this.messages.size > 0) {
            this.messages.forEachIndexed { index, item ->
                if (index == 0) {
                    this.messages[index].isNeedToShowTime = isLoadedAllMessages()
                } else {
                    this.messages[index].isNeedToShowTime = TimeUtil.pastHour(this.messages[index - 1].needCreatedAtTs(), item.needCreatedAtTs())
                }
            }
        }
        notifyDataSetChanged()
    }

    fun addMessagesOnTop(newMessages: ArrayList<MessageData>) {
        // The loader sits at position 0 when present, so it is removed there before the new page
        // is inserted.
        if (this.messages.remove(ChatLoader)) notifyItemRemoved(0)

        if (newMessages.isEmpty()) {
            // With an empty page, the new first row is only rebound.
            notifyItemChanged(0)
            return
        }
        newMessages.forEachIndexed { index, item ->
            if (index == 0) {
                // A page shorter than 30 is taken as the oldest one, so its first message shows
                // its time.
                item.isNeedToShowTime = newMessages.size < 30
            } else {
                item.isNeedToShowTime = TimeUtil.pastHour(newMessages[index - 1].needCreatedAtTs(), item.needCreatedAtTs())
            }
        }
        this.messages.addAll(0, newMessages)
        // The row right after the inserted block is the former first message. Example: with 30 new
        // items it sits at index 30, and its flag is recomputed against the last new item.
        this.messages.getOrNull(newMessages.size)?.let {
            it.isNeedToShowTime = TimeUtil.pastHour(newMessages.last().needCreatedAtTs(), it.needCreatedAtTs())
        }
        notifyItemRangeInserted(0, newMessages.size)
        notifyItemChanged(newMessages.size)

        // After a non-empty page, a loader is put back at position 0.
        this.messages.add(0, ChatLoader)
        notifyItemInserted(0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = messages[position]
        // Types with no case here, such as the loader, are not bound.
        when (data.getItemViewType()) {
            R.layout.item_message_in -> (holder as MessageInViewHolder).setMessage(data)
            R.layout.item_message_out -> (holder as MessageOutViewHolder).bind(data)
            R.layout.item_message_reaction_in -> (holder as ChatReactionHolder).bind(data)
            R.layout.item_message_reaction_out -> (holder as ChatReactionHolder).bind(data)
            R.layout.item_message_following -> (holder as ChatFollowingCardViewHolder).bind(user, data.needCreatedAtTs())
            R.layout.item_message_suggestions -> (holder as SuggestionsViewHolder).bind(icebreakers)
        }
    }

    /**
     * A match is either the same id or an entry whose id equals the incoming message's oldTmpId.
     * The scan is linear and returns the first hit, or -1.
     */
    private fun indexOfMessage(data: MessageData): Int {
        messages.forEachIndexed { index, messageData ->
            if (messageData.id == data.id) return index
            if (data.oldTmpId != null && data.oldTmpId == messageData.id) return index
        }
        return -1
    }

    override fun getItemCount() = messages.size

    override fun getItemViewType(position: Int) = messages[position].getItemViewType()

    val firstMessageId: Long
        get() {
            // The loader, suggestions and following items are skipped, so this returns the first
            // real message or reaction id, or 0 when there is none.
            messages.forEachIndexed { _, messageData ->
                when (messageData.getItemViewType()) {
                    R.layout.item_message_out, R.layout.item_message_in, R.layout.item_message_reaction_in,
                    R.layout.item_message_reaction_out,
                    -> return messageData.id

                    else -> Unit
                }
            }
            return 0
        }

    /**
     * Example: with 12 items the list is shorter than a page, so this returns true without asking
     * MessagesController.
     */
    fun isLoadedAllMessages() = if (30 > messages.size) {
        true
    } else {
        MessagesController.isLoadedAllMessages(user.id)
    }
}
