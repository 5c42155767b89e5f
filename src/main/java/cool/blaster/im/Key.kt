/*
 * Holds the string keys for dialog, message, user, match and reaction fields, so every place that
 * reads or writes these fields uses the same spelling.
 */
package cool.blaster.im

object Key {
    /**
     * The key "_id" and idOriginal's "id" are two different keys, so swapping them changes which
     * field is addressed.
     */
    const val id = "_id"
    const val idOriginal = "id"
    const val dialogId = "dialog_id"
    const val text = "text"
    const val createAtUnix = "create_at_unix"
    const val json = "json"
    const val unreadCount = "unread_count"
    const val emotion = "emotion"
    const val emotions = "emotions"
    const val avatarVideo = "avatar_video"
    const val image = "image"
    const val matchData = "match_data"
    const val dialogs = "dialogs"
    const val matches = "matches"
    const val messages = "messages"
    const val isSeen = "is_seen"
    const val user = "user"
    const val reactions = "reactions"
    const val reactionsToMe = "reaction_to_me"
    const val freeId = "free_id"
    const val userId = "user_id"
    const val userData = "user_data"
    const val unreadDialogs = "unread_dialogs"
    const val messageState = "message_state"
    const val notSentEmotions = "not_sent_emotions"
}
