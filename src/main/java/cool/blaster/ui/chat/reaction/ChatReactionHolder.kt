/*
 * Shows one chat message that carries a card reaction in a RecyclerView row, using a
 * ChatReactionView, and opens a cards screen when the card is tapped. The constructor fixes the
 * side: incoming rows keep the view's start gravity and outgoing rows move to the end. It also
 * registers the holder as the card click listener once. bind must run before any click, because
 * onClick reads the lateinit message. bind sets the timestamp, the card and the reaction wording
 * chosen from user.
 */
package cool.blaster.ui.chat.reaction

import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.MessageData
import cool.blaster.api.data.UserData
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.profile.cards.UserCardsFragment
import cool.blaster.util.TimeUtil
import cool.blaster.util.activity
import cool.blaster.util.getString
import cool.blaster.util.inflate

class ChatReactionHolder(
    parent: ViewGroup,
    private val isInReaction: Boolean,
    private val user: UserData
) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_chat_reaction)), View.OnClickListener {

    /**
     * Assigned only in bind. A tap that arrives before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var message: MessageData

    init {
        if (!isInReaction) {
            itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).gravity = Gravity.END
        }
        itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).setCardClickListener(this)
    }

    fun bind(message: MessageData) {
        this.message = message
        // Holders are recycled, so time is reset to null here. Otherwise a timestamp from a
        // previously bound message would stay visible.
        if (message.isNeedToShowTime) {
            itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).time =
                TimeUtil.getMessagesParsedDate(
                    message.needCreatedAtTs()
                )
        } else {
            itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).time = null
        }
        // Precondition: every message bound here must have a non-null reaction, or the !! throws.
        itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).bind(message.reaction!!.card)
        // The wording is chosen by two things: direction from isInReaction and gender from
        // user.isMale().
        if (isInReaction) {
            itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).reactionText = getString(
                if (user.isMale()) R.string.chat_reaction_incoming_from_male
                else R.string.chat_reaction_incoming_from_female
            )
        } else {
            itemView.findViewById<ChatReactionView>(cool.blaster.app.R.id.chatReactionView).reactionText = getString(
                if (user.isMale()) R.string.chat_reaction_outcoming_for_male
                else R.string.chat_reaction_outcoming_for_female
            )
        }
    }

    override fun onClick(v: View) {
        // Direction is read from the message itself, not from isInReaction. An outgoing message
        // opens OwnCardsFragment for user.id focused on the reacted card.
        if (message.isOutMessage) {
            activity(v.context)?.addFragment(OwnCardsFragment.newInstance(user.id, false, message.reaction!!.card.id))
        } else {
            activity(v.context)?.addFragment(UserCardsFragment.getOwnerCards(message.reaction!!.card.id))
        }
    }

}
