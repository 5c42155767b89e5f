/*
 * Describes one stream as parsed from JSON through the Gson field names, and lets it travel inside
 * Android bundles and intents as a Parcelable. Three raw image fields stay private and are exposed
 * together through the computed preview property. writeToParcel and CREATOR.createFromParcel form
 * a pair: the first writes fields in a fixed order and the second reads them back in exactly that
 * order. Any field that is added, removed or reordered must therefore change both. Identity is
 * satisfied by the server id.
 */
package cool.blaster.api.data.stream

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.UserData
import cool.blaster.ui.common.list.Identity

data class StreamData(
    @SerializedName("id")
    override val id: Long,
    @SerializedName("preview")
    private val _preview: String?,
    @SerializedName("blured_frame")
    private val _bluredFrame: String?,
    @SerializedName("avg_color")
    private val _avgColor: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("subtitle")
    val subtitle: String?,
    @SerializedName("status")
    val status: Status? = Status.CREATED,
    @SerializedName("user")
    val user: UserData,
    @SerializedName("viewers_amount")
    val viewersAmount: Int,
    @SerializedName("total_likes")
    val likesCount: Int,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("balances")
    val balance: UserBalance? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("ban_until_ts")
    val banUntil: Long = 0,
    @SerializedName("reason_id")
    val reasonId: Long = 0,
    @SerializedName("meta")
    val meta: String? = null
) : Parcelable, Identity {

    /**
     * Built anew on every read, so two reads give equal but separate Preview objects. It is not
     * written to the parcel itself, because the three raw strings it wraps already are.
     */
    val preview: Preview
        get() = Preview(
            _preview,
            _bluredFrame,
            _avgColor
        )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(_preview)
        parcel.writeString(_bluredFrame)
        parcel.writeString(_avgColor)
        parcel.writeString(name)
        parcel.writeString(subtitle)
        // Nullable values are preceded by a presence flag: 1 if present, 0 if null
        if (status != null) {
            parcel.writeInt(1)
            // The enum constant name, for example DISCONNECTED, is stored rather than the JSON
            // value streamer_disconnected, because createFromParcel restores it with
            // Status.valueOf.
            parcel.writeString(status.name)
        } else {
            parcel.writeInt(0)
        }
        // user is non-null, so it has no presence flag; UserData.CREATOR reads its bytes back from
        // this same position.
        user.writeToParcel(parcel, 0)
        parcel.writeInt(viewersAmount)
        parcel.writeInt(likesCount)
        parcel.writeString(url)
        if (balance != null) {
            parcel.writeInt(1)
            balance.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(title)
        parcel.writeString(message)
        // Both longs are written even when they hold their default 0, which keeps the read
        // sequence fixed.
        parcel.writeLong(banUntil)
        parcel.writeLong(reasonId)
        parcel.writeString(meta)
    }

    data class Preview(
        val previewUrl: String?,
        val bluredFrameUrl: String?,
        val color: String?
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The same three strings are written in the same order in which CREATOR below reads them.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(previewUrl)
            parcel.writeString(bluredFrameUrl)
            parcel.writeString(color)
        }

        companion object CREATOR : Parcelable.Creator<Preview> {
            override fun createFromParcel(parcel: Parcel): Preview {
                return Preview(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Preview?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The SerializedName values map JSON strings to constants only for Gson. Renaming a constant
     * changes what a parcel stores and what valueOf accepts.
     */
    enum class Status {
        @SerializedName("created")
        CREATED,

        @SerializedName("online")
        ONLINE,

        @SerializedName("offline")
        OFFLINE,

        @SerializedName("streamer_disconnected")
        DISCONNECTED,

        @SerializedName("banned")
        BANNED
    }

    companion object CREATOR : Parcelable.Creator<StreamData> {
        override fun createFromParcel(parcel: Parcel): StreamData {
            // Arguments follow constructor order, which matches the write order. Each nullable
            // object reads its flag first, and a nonzero flag means the value follows.
            return StreamData(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) Status.valueOf(parcel.readString()!!) else null,
                UserData.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() != 0) UserBalance.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString()
            )
        }

        /**
         * Required by the Creator contract for typed arrays; every slot starts as null.
         */
        override fun newArray(size: Int): Array<StreamData?> {
            return arrayOfNulls(size)
        }
    }
}
