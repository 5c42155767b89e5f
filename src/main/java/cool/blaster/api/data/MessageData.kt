/*
 * Models one chat entry (plain message, reaction or following notice) as a list item that can be
 * parceled. Nullable fields are parceled behind an int flag that says whether a value follows.
 * prepare computes emoji display state and stores it in mutable fields that are not parceled.
 * getItemViewType turns the type and author into a layout id.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.util.TimeUtil
import cool.blaster.util.dp
import cool.blaster.util.trimFix
import cool.emoji.Emoji

open class MessageData(

    val id: Long,
    @SerializedName("is_seen")
    var isSeen: Boolean?,
    @SerializedName("dialog_id")
    var dialogId: Long,
    @SerializedName("user_id")
    val userId: Long,
    val text: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("created_at_ts")
    var createdAtTs: Long? = null,
    val type: String,
    val reaction: ChatReaction? = null

) : ListItem(), Parcelable {

    /**
     * For each nullable field, a 0 flag means null and any other value means a value follows; the
     * field order must match writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readLong() else null,
        parcel.readString()!!,
        if (parcel.readInt() != 0) ChatReaction.CREATOR.createFromParcel(parcel) else null
    ) {

    }

    fun isMessage() = "message" == type
    fun isReaction() = "reaction" == type
    fun isFollowing() = "following" == type

    // Parses createdAt once when no timestamp is known yet
    fun needCreatedAtTs(): Long {
        // A stored 0 is treated as missing, so parsing happens again; any other value is returned
        // without reparsing.
        if (createdAtTs == 0L || createdAtTs == null) createdAtTs = TimeUtil.timestampToMils(createdAt)
        return createdAtTs!!
    }

    /**
     * Equality and hash use only id, so collections match a message by id whatever its other
     * fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MessageData) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        /**
         * Values for messageState.
         */
        const val SENDING = 1
        const val ERROR = 2
        const val DEFAULT = 3

        @JvmField
        val CREATOR = object : Parcelable.Creator<MessageData> {
            override fun createFromParcel(parcel: Parcel): MessageData {
                return MessageData(parcel)
            }

            override fun newArray(size: Int): Array<MessageData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * These fields are written by prepare or by callers and are left out of writeToParcel, so they
     * reset to defaults after unparceling.
     */
    var isNeedToShowBigEmoji = false
    var isNeedToShowTime = false
    var isOnlyEmoji = false
    var oldTmpId: Long? = null
    var textSize: Int = 0
    var userIdDialog: Long? = null
    var messageState: Int = DEFAULT

    /**
     * Text with no plain characters and 1 to 5 emojis gets size 32 and big emoji; otherwise fewer
     * than 6 characters and emojis in total gives 22, and anything else 16. For three emojis
     * alone, size is 32 and emojis render at dp(44).
     */
    fun prepare(): CharSequence {
        val text = text.trimFix()

        var textSize = 16
        // This pass at size 1 is used only for its counts.
        val emojiData = Emoji.replaceEmoji(text, 1, false)
        val notEmojiCount = emojiData.notEmojiCount
        val emojisCount = emojiData.emojisCount
        var isNeedToShowBigEmoji = false
        val isOnlyEmoji: Boolean
        if (notEmojiCount == 0 && emojisCount in 1..5) {
            textSize += 16
            isNeedToShowBigEmoji = true
        } else if (emojiData.emojisCount + notEmojiCount < 6) {
            textSize += 6
        }
        // Any text without plain characters counts as only emoji, even with more than 5 emojis.
        isOnlyEmoji = isNeedToShowBigEmoji || notEmojiCount == 0

        var newEmoji = Emoji.replaceEmoji(text, dp(textSize + 12), false).text
        this@MessageData.textSize = textSize
        this@MessageData.isNeedToShowBigEmoji = isNeedToShowBigEmoji
        this@MessageData.isOnlyEmoji = isOnlyEmoji
        return newEmoji
    }

    fun getTextByEmojiSize(emojiSizeV2: Int) = text.trimFix()

    /**
     * The layout resource id serves as the view type; an unrecognised type throws
     * IllegalStateException.
     */
    override fun getItemViewType(): Int {
        return when {
            isFollowing() -> R.layout.item_message_following
            isReaction() -> if (this.isOutMessage) R.layout.item_message_reaction_out else R.layout.item_message_reaction_in
            isMessage() -> if (this.isOutMessage) R.layout.item_message_out else R.layout.item_message_in
            else -> error("Invalid message type")
        }
    }

    /**
     * Compared against the current account user at each read, so the result follows whoever is
     * signed in.
     */
    val isOutMessage: Boolean get() = userId == AccountManager.user.id

    val isFakeMessage: Boolean get() = id < 0

    /**
     * Negating a fake id gives the time, for example id -1700 yields 1700.
     */
    val fakeMessageCreatedTime: Long get() = id * -1

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(id)
            isSeen?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)
            writeLong(dialogId)
            writeLong(userId)
            writeString(text)
            writeString(createdAt)
            createdAtTs?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
            writeString(type)
            reaction?.let {
                writeInt(1)
                // The reaction is written inline with flags 0 and read back directly through
                // ChatReaction.CREATOR, so no class name precedes it.
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
        }
    }

}
