/*
 * Shows a like notification. It inflates the like layout, supplies the like title formats and
 * shows the liked reaction card, which reports its card when tapped.
 */
package cool.blaster.ui.notification.item

import android.view.ViewGroup

import cool.blaster.R
import cool.blaster.api.data.ChatReactionCard
import cool.blaster.api.data.UserData
import cool.blaster.ui.chat.reaction.ChatReactionView
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

class NotificationLikeViewHolder(
    parent: ViewGroup,
    onUserClicked: (UserData) -> Unit,
    onReactionCardClicked: (ChatReactionCard) -> Unit
) : BaseNotificationViewHolder<NotificationListItem.Like>(
    parent.inflate(R.layout.item_notification_center_item_like),
    onUserClicked
) {

    override val titleMaleFormatRes: Int = R.string.notification_center_item_like_male_title_format
    override val titleFemaleFormatRes: Int = R.string.notification_center_item_like_female_title_format

    init {
        // item is read at tap time, so the reported card is the one currently bound.
        containerView.findViewById<ChatReactionView>(cool.blaster.app.R.id.reactionView).setOnClickListenerWithLock {
            onReactionCardClicked(item.card)
        }
    }

    override fun bind(item: NotificationListItem.Like) {
        super.bind(item)
        // Rebinds the reaction view on each bind, so reused holders show this item's card.
        containerView.findViewById<ChatReactionView>(cool.blaster.app.R.id.reactionView).bind(item.card)
    }
}
