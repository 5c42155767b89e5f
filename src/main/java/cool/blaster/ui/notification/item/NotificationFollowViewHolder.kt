/*
 * Shows a follow notification. It inflates the subscribe layout, supplies the follow title formats
 * and wires a follow button to the row's user.
 */
package cool.blaster.ui.notification.item

import android.view.ViewGroup

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.ui.followers.FollowBtn
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

class NotificationFollowViewHolder(
    parent: ViewGroup,
    onUserClicked: (UserData) -> Unit,
    onFollowClicked: (UserData) -> Unit
) : BaseNotificationViewHolder<NotificationListItem.Follow>(
    parent.inflate(R.layout.item_notification_center_item_subscribe),
    onUserClicked
) {

    override val titleMaleFormatRes: Int = R.string.notification_center_item_follow_male_title_format
    override val titleFemaleFormatRes: Int = R.string.notification_center_item_follow_female_title_format

    init {
        // The listener reads item when tapped, so it follows whichever notification is bound.
        containerView.findViewById<FollowBtn>(cool.blaster.app.R.id.followBtn).setOnClickListenerWithLock {
            onFollowClicked(item.user)
        }
    }

    override fun bind(item: NotificationListItem.Follow) {
        super.bind(item)
        // Refreshed on every bind, because reused holders would otherwise keep the previous user's
        // follow state.
        containerView.findViewById<FollowBtn>(cool.blaster.app.R.id.followBtn).isFollowedByYou = item.user.isFollowedByYou
    }
}
