/*
 * Builds notification rows for a paging list whose footer is handled by BasePagingAdapter, so this
 * class maps only the non-footer items. Each item's kind, Like or Follow, becomes a view type
 * number. That number is turned back into the matching view holder, which gets the user, follow or
 * reaction-card callbacks it needs.
 */
package cool.blaster.ui.notification

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.ChatReactionCard
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.BasePagingAdapter
import cool.blaster.ui.notification.item.NotificationFollowViewHolder
import cool.blaster.ui.notification.item.NotificationLikeViewHolder
import cool.blaster.ui.notification.item.NotificationListItem

class NotificationAdapter(
    footerView: View,
    private val onUserClicked: (UserData) -> Unit,
    private val onFollowClicked: (UserData) -> Unit,
    private val onReactionCardClicked: (ChatReactionCard) -> Unit
) : BasePagingAdapter<NotificationListItem>(footerView) {

    /**
     * View type numbers are these constants' ordinals, so both mapping directions depend on this
     * order alone.
     */
    enum class ViewType {
        Like, Follow
    }

    /**
     * For example, a Like item yields 0 and a Follow item yields 1.
     */
    override fun getItemViewTypeNonFooter(position: Int): Int =
        when (items[position]) {
            is NotificationListItem.Like -> ViewType.Like
            is NotificationListItem.Follow -> ViewType.Follow
        }.ordinal

    override fun onCreateViewHolderNonFooter(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder =
        when (ViewType.values().getOrNull(viewType)) {
            ViewType.Like -> NotificationLikeViewHolder(
                parent,
                onUserClicked,
                onReactionCardClicked
            )
            ViewType.Follow -> NotificationFollowViewHolder(
                parent,
                onUserClicked,
                onFollowClicked
            )
            else -> throw IllegalStateException("view type $viewType not supported!")
        }
}
