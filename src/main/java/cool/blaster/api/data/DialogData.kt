package cool.blaster.api.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.util.GovnoUtils
import cool.blaster.util.getString

/**
 * equals and hashCode use only user.id, so dialogs with different ids but the same user count as
 * equal.
 */
data class DialogData(
        val id: Long,
        val image: String? = null,
        @SerializedName("unread_count")
        var unreadCount: Int,
        val user: UserData,
        @SerializedName("messages")
        private var _messages: ArrayList<MessageData>? = null,
        @SerializedName("avatar_video")
        val avatarVideo: String? = null,
        val emotions: ReactionsData? = null

) : ListItem() {
    /**
     * This caches the sort. addMessage and setMessage leave it unchanged, so getMessages does not
     * re-sort after them.
     */
    private var isSorted: Boolean = false

    val avatar: Uri
        get() {
            // The video is used only when avatarVideo is non-empty and animation is enabled.
            // Otherwise image is used, and a null image parses as an empty string.
            if (canShowAnimatedPreview()) {
                return Uri.parse(avatarVideo!!)
            }
            return Uri.parse(image ?: "")
        }
    val defaultAvatar get() = Uri.parse(image ?: "")

    override fun equals(other: Any?): Boolean {
        if (other is DialogData) {
            return other.user.id == user.id
        }
        return false
    }

    override fun hashCode(): Int {
        return user.id.hashCode()
    }

    fun getEmotionName(): String {
        return emotions?.firstEmotion ?: ""
    }

    fun canShowAnimatedPreview(): Boolean {
        return avatarVideo.isNullOrEmpty().not() && GovnoUtils.isFrescoAnimationDisabled.not()
    }

    fun fixMessages() {
        if (_messages.isNullOrEmpty().not())
            _messages!!.forEach { message -> message.dialogId = id }
    }

    /**
     * Following messages and messages without text give null. Newlines become spaces so the
     * preview stays on one line.
     */
    fun getLastText(withReactionName: Boolean): String? =
            getLastMessage()?.let {
                if (it.isReaction()) {
                    if(withReactionName)
                        when {
                            it.isOutMessage -> getString(R.string.chat_reaction_outcoming_list, EmotionData.getEmojiByEmotionName(it.reaction!!.emotion))
                            user.isMale() -> getString(R.string.chat_reaction_incoming_from_male_list, EmotionData.getEmojiByEmotionName(it.reaction!!.emotion))
                            else -> getString(R.string.chat_reaction_incoming_from_female_list, EmotionData.getEmojiByEmotionName(it.reaction!!.emotion))

                        } else {
                        when {
                            user.isMale() -> getString(R.string.chat_reaction_incoming_from_male)
                            else -> getString(R.string.chat_reaction_incoming_from_female)

                        }
                    }

                } else if (it.isFollowing()) {
                    null

                } else if (it.text != null) {
                    it.text!!.replace('\n', ' ', true)

                } else {
                    null
                }
            }

    /**
     * After sorting, index 0 holds the newest message by needCreatedAtTs.
     */
    fun getLastMessage(): MessageData? {
        getMessages().apply {
            return if (isNotEmpty())
                first()
            else
                null
        }
    }

    private fun indexOfMessage(id: Long): Int {
        getMessages().forEachIndexed { index, messageData ->
            if (messageData.id == id)
                return index
        }
        return -1
    }

    /**
     * A null list is replaced by an empty one. Otherwise the list is sorted once. The live list is
     * returned, so caller edits change this dialog.
     */
    fun getMessages(): ArrayList<MessageData> {
        if (_messages == null)
            _messages = arrayListOf()
        else
            sort()

        return _messages!!
    }

    fun clearMessages() {
        _messages = null
    }

    fun getUserId(): Long {
        return user.id
    }


    private fun sort() {
        if (isSorted) {
            return
        }
        if (_messages.isNullOrEmpty())
            _messages = (arrayListOf())
        else {
            // Messages in states 1 and 2 are always ordered after the others; the rest go newest first
            _messages!!.sortWith(object : Comparator<MessageData> {

                override fun compare(message1: MessageData, message2: MessageData): Int =


                        if (message1.messageState == 2 || message1.messageState == 1)
                            1
                        else if (message1.needCreatedAtTs() < message2.needCreatedAtTs()) {
                            1

                        } else if (message1.needCreatedAtTs() > message2.needCreatedAtTs()) {
                            -1
                        } else
                            0
            })
            // This must be set before the check below. getLastMessage goes back through
            // getMessages and sort, and returns early only because isSorted is already true.
            isSorted = true
        }
        // If the newest message was sent by the current account user, the dialog has nothing
        // unread.
        if (_messages.isNullOrEmpty().not() && getLastMessage()?.userId == AccountManager.user.id) {
            unreadCount = 0
        }
    }

    /**
     * An empty list is also replaced. The message goes to the front as the newest.
     */
    fun addMessage(message: MessageData) {
        if (_messages.isNullOrEmpty()) {
            _messages = arrayListOf()
        }
        _messages!!.add(0, message)
    }

    fun addMessages(messages: ArrayList<MessageData>) {
        if (_messages.isNullOrEmpty()) {
            _messages = arrayListOf()
        }
        // New messages are put at the front, and then a full re-sort is forced.
        _messages?.addAll(0, messages)
        isSorted = false
        sort()
    }

    /**
     * This replaces every message with the single given one.
     */
    fun setMessage(messageData: MessageData) {
        _messages?.clear()
        if (_messages.isNullOrEmpty())
            _messages = arrayListOf()
        _messages?.add(messageData)

    }

    fun isFakeDialog(): Boolean {
        // A negative id marks a dialog that is local only.
        return id < 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getItemViewType(): Int {
        return R.layout.item_dialog
    }

    override fun toString(): String {
        return "DialogData(id=$id, image=$image, unreadCount=$unreadCount, user=$user, _messages=$_messages, avatarVideo=$avatarVideo, emotions=$emotions)"
    }


    /**
     * Layout: id, image, unreadCount, user, messages flag (1 then count and items, or 0 for null),
     * avatarVideo, emotions flag (1 then data, or 0). Creator must read in this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(image)
        parcel.writeInt(unreadCount)
        user.writeToParcel(parcel, 0)

        if (_messages != null) {
            parcel.writeInt(1)
            parcel.writeInt(_messages!!.size)

            for (message in _messages!!) {
                parcel.writeParcelable(message, flags)
            }

        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(avatarVideo)

        emotions?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)

        } ?: parcel.writeInt(0)

    }


    class Creator : Parcelable.Creator<DialogData> {
        override fun createFromParcel(parcel: Parcel): DialogData =
                DialogData(
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readInt(),
                        UserData.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() != 0) {
                            val messagesCount = parcel.readInt()
                            val messages: ArrayList<MessageData> = ArrayList(messagesCount)
                            for (i in 0 until messagesCount) {
                                messages.add(parcel.readParcelable(DialogData::class.java.classLoader))
                            }
                            messages
                        } else {
                            null
                        },
                        parcel.readString(),
                        if (parcel.readInt() != 0) {
                            ReactionsData.CREATOR.createFromParcel(parcel)
                        } else {
                            null
                        }
                )

        override fun newArray(size: Int): Array<DialogData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DialogData> = Creator()
    }
}
