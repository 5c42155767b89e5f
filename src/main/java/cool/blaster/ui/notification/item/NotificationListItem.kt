/*
 * The two kinds of notification row, a like with its reaction card and a follow, form a sealed
 * type so that handling a row can cover each case.
 */
package cool.blaster.ui.notification.item

import cool.blaster.api.data.ChatReactionCard
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.Identity
import org.threeten.bp.LocalDateTime

sealed class NotificationListItem : Identity {
    /**
     * Every row exposes an id, the acting user and a creation time, so list code can read these
     * without knowing the row kind.
     */
    abstract override val id : String
    abstract val user : UserData
    abstract val createAt : LocalDateTime

    data class Like(override val id : String, override val user: UserData, override val createAt : LocalDateTime, val card: ChatReactionCard) : NotificationListItem()

    data class Follow(override val id : String, override val user: UserData, override val createAt : LocalDateTime) : NotificationListItem()
}
