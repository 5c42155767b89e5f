/*
 * Binds UserData rows that show an avatar, a formatted name, an optional teaser and a follow
 * button. Taps on the row, the avatar and the button go to the three callbacks given at
 * construction. Updates take one of three paths: a full bind; change(), which refreshes only the
 * avatar when only its card or stream fields differ; or a payload that updateUserFollowingState
 * sends to flip just the follow button with an animation.
 */
package cool.blaster.ui.followers

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cool.blaster.R
import cool.blaster.api.data.CompactTeaserType
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.widget.AvatarView
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

class FollowersListAdapter(private val onAvatarClick: (UserData) -> Unit, private val onUserClick: (UserData) -> Unit, private val onFollowClick: (UserData) -> Unit) : BaseAdapter<UserData, FollowersListAdapter.FollowerViewHolder>() {

    /**
     * Marker that updateUserFollowingState sends as a payload and onBindViewHolder matches.
     */
    private val PAYLOAD_TOGGLE_FOLLOW_BTN = 982

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowerViewHolder = FollowerViewHolder(parent)

    inner class FollowerViewHolder(parentView: ViewGroup) : BaseViewHolder<UserData>(parentView.inflate(R.layout.item_follower)) {
        // Listeners are attached once per holder and read item at tap time, so a recycled holder
        // reports the row it currently shows.
        init {
            itemView.setOnClickListenerWithLock {
                onUserClick(item)
            }
            containerView.findViewById<AvatarView>(R.id.avatar).setOnClickListenerWithLock {
                onAvatarClick(item)
            }
            containerView.findViewById<FollowBtn>(R.id.followBtn).setOnClickListenerWithLock {
                onFollowClick(item)
            }
        }

        override fun bind(item: UserData) {
            containerView.findViewById<AvatarView>(R.id.avatar).bind(item)
            containerView.findViewById<TextView>(R.id.nameAndAge).text = item.getFullNameFormated()
            val teaserText = CompactTeaserType.Followers.getTeaserText(item, itemView.context)
            // An empty teaser hides the view with GONE, so the row takes no space for it.
            if (teaserText.isNotEmpty()) {
                containerView.findViewById<TextView>(R.id.teaser).text = teaserText
                containerView.findViewById<TextView>(R.id.teaser).visibility = View.VISIBLE
            } else {
                containerView.findViewById<TextView>(R.id.teaser).visibility = View.GONE
            }
            // Both branches set visibility because a recycled holder keeps whatever the previous
            // row left. Only the signed-in user's own row hides the button.
            if (AccountManager.isAuthorized() && item.id == AccountManager.user.id) {
                containerView.findViewById<FollowBtn>(R.id.followBtn).visibility = View.GONE
            } else {
                containerView.findViewById<FollowBtn>(R.id.followBtn).visibility = View.VISIBLE
            }
            containerView.findViewById<FollowBtn>(R.id.followBtn).isFollowedByYou = item.isFollowedByYou
        }

        override fun change(oldItem: UserData, newItem: UserData) {
            // The avatar-only refresh needs at least one of hasCards, unseenCards or
            // isStreamOnline to differ while the id, follow state, name text and teaser text all
            // match. For example, unseenCards going from 3 to 0 on the same user redraws only the
            // avatar. Two identical items, or a changed name, take the full bind.
            if ((oldItem.hasCards != newItem.hasCards || oldItem.unseenCards != newItem.unseenCards || oldItem.isStreamOnline != newItem.isStreamOnline) &&
                oldItem.id == newItem.id && oldItem.isFollowedByYou == newItem.isFollowedByYou &&
                oldItem.getFullNameFormated().toString() == newItem.getFullNameFormated().toString() &&
                CompactTeaserType.Followers.getTeaserText(oldItem, itemView.context).toString() == CompactTeaserType.Followers.getTeaserText(newItem, itemView.context).toString()) {
                containerView.findViewById<AvatarView>(R.id.avatar).bind(newItem.hasCards, newItem.unseenCards, newItem.isStreamOnline)
            } else {
                bind(newItem)
            }
        }

        // Reads the follow state from item and leaves every other view as it is.
        fun toggleFollowButton() {
            containerView.findViewById<FollowBtn>(R.id.followBtn).isFollowedByYou = item.isFollowedByYou
            containerView.findViewById<FollowBtn>(R.id.followBtn).clickAnim()
        }
    }

    /**
     * Only the first row with this id is refreshed, and an unknown id does nothing. The item must
     * already hold the new follow state, because toggleFollowButton reads it from item.
     */
    fun updateUserFollowingState(id: Long) {
        for (i in items.indices) {
            val user = items[i]
            if (user.id == id) {
                notifyItemChanged(i, PAYLOAD_TOGGLE_FOLLOW_BTN)
                break
            }
        }
    }

    override fun onBindViewHolder(holder: FollowerViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is checked. With no payloads, or with any other value, the row
        // gets a full bind through super.
        if (payloads.isNotEmpty() && payloads[0] as Int == PAYLOAD_TOGGLE_FOLLOW_BTN) {
            holder.toggleFollowButton()
        } else {
            super.onBindViewHolder(holder, position)
        }
    }
}
