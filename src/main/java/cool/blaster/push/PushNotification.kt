/*
 * Holds one push message and converts it between three forms: the string map of a push payload
 * (createFromMap), Gson JSON named by the SerializedName keys, and an Android Parcel.
 * writeToParcel and createFromParcel must handle the fields in the same order, with type first and
 * stream last behind an int flag. Only type is required. Every other field falls back to null or
 * zero, so callers should read a zero id as absent.
 */
package cool.blaster.push

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.Data
import cool.blaster.api.data.stream.StreamData
import cool.blaster.data.DataModule
import cool.blaster.data.json.fromJson

data class PushNotification(
    val type: String,
    val avatar: String? = null,
    val title: String? = null,
    val text: String? = null,
    val body: String? = null,
    val name: String? = null,
    val emotion: String? = null,
    @SerializedName("card_id")
    val cardId: Long = 0L,
    @SerializedName("reason_id")
    val reasonId: Int = 0,
    val action: String? = null,
    @SerializedName("user_id")
    val userId: Long = 0L,
    @SerializedName("pic")
    val picture: String? = null,
    val stream: StreamData? = null
) : Data() {

    companion object {
        const val NOTIFICATION_KEY = "notification_key"
        @JvmField
        val CREATOR: Parcelable.Creator<cool.blaster.push.PushNotification> =
            object : Parcelable.Creator<cool.blaster.push.PushNotification> {
                // Reads values in exactly the order writeToParcel writes them; any change to one
                // method must be made in the other too. The !! on type holds because writeToParcel
                // always writes the non-null type first.
                override fun createFromParcel(parcel: Parcel): cool.blaster.push.PushNotification {
                    return cool.blaster.push.PushNotification(
                        type = parcel.readString()!!,
                        avatar = parcel.readString(),
                        title = parcel.readString(),
                        text = parcel.readString(),
                        body = parcel.readString(),
                        name = parcel.readString(),
                        emotion = parcel.readString(),
                        cardId = parcel.readLong(),
                        reasonId = parcel.readInt(),
                        action = parcel.readString(),
                        userId = parcel.readLong(),
                        picture = parcel.readString(),
                        stream = if (parcel.readInt() != 0) StreamData.CREATOR.createFromParcel(parcel) else null
                    )
                }

                override fun newArray(size: Int): Array<cool.blaster.push.PushNotification?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Every value in a push payload arrives as a string. A missing "type" throws
         * IllegalStateException. A missing or unparsable id becomes 0, so "user_id" = "42" gives
         * 42L while "42a" gives 0L.
         */
        fun createFromMap(data: Map<String, String>): cool.blaster.push.PushNotification {
            val type = data["type"] ?: throw IllegalStateException("type must be not null!")
            val userId = data["user_id"]?.toLongOrNull() ?: 0L
            val cardId = data["card_id"]?.toLongOrNull() ?: 0L
            val reason = data["reason_id"]?.toIntOrNull() ?: 0

            // "stream" carries a JSON string that is parsed into StreamData with the shared
            // serializer. Without the key, stream stays null.
            val strStream = data["stream"]
            val stream: StreamData? = if (strStream != null) {
                val obj: StreamData? = DataModule.jsonSerializer.fromJson(strStream)
                obj
            } else {
                null
            }

            return cool.blaster.push.PushNotification(
                type = type,
                avatar = data["avatar"],
                title = data["title"],
                text = data["text"],
                body = data["text"],
                name = data["name"],
                emotion = data["emotion"],
                action = data["action"],
                userId = userId,
                cardId = cardId,
                reasonId = reason,
                picture = data["pic"],
                stream = stream
            )
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(avatar)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(body)
        parcel.writeString(name)
        parcel.writeString(emotion)
        parcel.writeLong(cardId)
        parcel.writeInt(reasonId)
        parcel.writeString(action)
        parcel.writeLong(userId)
        parcel.writeString(picture)
        // The 1 or 0 marker tells createFromParcel whether StreamData bytes follow. Without it the
        // reader could not tell a null stream from a present one.
        stream?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }
}
