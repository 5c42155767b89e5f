/*
 * Wraps three kinds of stream payload (user chat messages, system messages and new-gift events) in
 * one sealed type, so callers read stream id, id, style, author and the streamer and subscriber
 * flags the same way. Each subclass derives these from the object it holds on every access; only
 * style is stored at construction. Because id is typed Any, user and gift messages yield a UUID
 * while system messages yield a Long, so ids of different kinds never compare equal.
 */
package cool.blaster.domain.entity

import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamSystemMessageData
import cool.blaster.api.data.stream.StreamUserMessageData
import java.util.UUID

sealed class StreamMessage() {
    abstract val streamId: Long
    /**
     * Typed Any so each subclass can narrow it: UUID for user and gift messages, Long for system
     * messages.
     */
    abstract val id: Any
    abstract val style: String
    abstract val user: UserData?
    abstract val isStreamer: Boolean
    abstract val isSubscribed: Boolean

    /**
     * As a data class, equality and hashCode use only isStreamer and message, not the derived
     * overrides; isStreamer comes from the caller, not the payload.
     */
    data class UserMessage(
        override val isStreamer: Boolean,
        val message: StreamUserMessageData
    ): StreamMessage() {
        override val style: String = STYLE_INLINE
        override val id: UUID
            get() = message.uuid
        override val streamId: Long
            get() = message.streamId
        override val user: UserData
            get() = message.user
        override val isSubscribed: Boolean
            get() = message.user.isSubscribed
    }

    data class SystemMessage(
        override val isStreamer: Boolean,
        val message: StreamSystemMessageData
    ): StreamMessage() {
        /**
         * Read from the payload once, at construction; a missing style counts as STYLE_INLINE.
         * The other subclasses always use STYLE_INLINE.
         */
        override val style: String = message.style ?: STYLE_INLINE
        override val id: Long
            get() = message.id
        override val streamId: Long
            get() = message.streamId
        override val user: UserData?
            get() = message.user
        /**
         * A system message without a user counts as not subscribed.
         */
        override val isSubscribed: Boolean
            get() = message.user?.isSubscribed ?: false
    }

    data class NewGiftMessage(
        val giftInfo: StreamNewGiftInfo
    ): StreamMessage() {
        override val style: String = STYLE_INLINE
        override val id: UUID
            get() = giftInfo.id
        override val streamId: Long
            get() = giftInfo.gift.streamId
        override val user: UserData
            get() = giftInfo.gift.user
        /**
         * Gift events are never flagged as coming from the streamer.
         */
        override val isStreamer: Boolean
            get() = false

        override val isSubscribed: Boolean
            get() = giftInfo.gift.user.isSubscribed
    }

    /**
     * SystemMessage can still carry a style string other than these two, taken as-is from its
     * payload.
     */
    companion object {
        const val STYLE_INLINE = "inline"
        const val STYLE_BROADCAST = "broadcast"
    }
}
