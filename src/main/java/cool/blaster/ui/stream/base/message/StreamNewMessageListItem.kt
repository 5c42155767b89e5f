/*
 * Models the three kinds of stream chat rows as a sealed hierarchy, so a list can read colors, a
 * leading icon URL and an optional user id the same way for every row. It can still match on the
 * subtype for text or gift details.
 */
package cool.blaster.ui.stream.base.message

import cool.blaster.api.data.UserData
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.list.Identity
import java.util.UUID

/**
 * Identity's id is Any?, so subclasses can use different id types: UUID for user and gift items,
 * Long for system items.
 */
sealed class StreamNewMessageListItem : Identity {

    abstract val backgroundColor: Int
    abstract val textColor: Int
    abstract val beginIconUrl: String?
    abstract val userId: Long?

    data class UserMessage(
        override val id: UUID,
        override val backgroundColor: Int,
        override val textColor: Int,
        val text: CharSequence,
        val user: UserData
    ) : StreamNewMessageListItem() {
        // The leading icon is always the sending user's avatar.
        override val beginIconUrl: String? get() = user.avatarUrl
        override val userId: Long get() = user.id
    }

    /**
     * System rows use a Long id and may have no user, which is why userId is nullable here.
     */
    data class SystemMessage(
        override val id: Long,
        override val backgroundColor: Int,
        override val textColor: Int,
        val text: CharSequence,
        val iconUrl: String?,
        val user: UserData?,
        val type: String
    ) : StreamNewMessageListItem() {
        /**
         * An explicit iconUrl wins; otherwise the user's avatar is used, and null results when
         * both are absent.
         */
        override val beginIconUrl: String? get() = iconUrl ?: user?.avatarUrl
        override val userId: Long? get() = user?.id
    }

    data class NewGiftMessage(
        override val backgroundColor: Int,
        override val textColor: Int,
        val withPrice: Boolean,
        val giftInfo: StreamNewGiftInfo
    ) : StreamNewMessageListItem() {
        /**
         * The id comes from giftInfo, so rows built from the same gift info share an id.
         */
        override val id: UUID get() = giftInfo.id
        /**
         * Icon and user id both come from the user attached to the gift.
         */
        override val beginIconUrl: String? get() = giftInfo.gift.user.avatarUrl
        override val userId: Long? get() = giftInfo.gift.user.id
    }
}
