/*
 * Holds display and account-link metadata for an interview item. Gson fills it from JSON using the
 * serialized names, and it moves between Android components as a Parcelable. The secondary
 * constructor must read fields in exactly the order writeToParcel writes them. Each nullable
 * number or boolean is stored as a presence flag followed by its value.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class InterviewItemMeta(
        val color: Int = 0,
        val action: String? = null,
        @SerializedName("action_text") val actionText: String? = null,
        @SerializedName("idea_id") val ideaId: Long = 0,
        @SerializedName("username") val username: String? = null,
        @SerializedName("media_count") val mediaCount: Int? = null,
        @SerializedName("show_nickname") var showInstagramNickname: Boolean? = null,
        @SerializedName("should_reauthenticate") var shouldInstagramReauthenticate: Boolean? = null
) : Data() {

    /**
     * For each nullable field, the flag int is read first. Zero means null and no value int
     * follows, so a null mediaCount takes one slot and a set one takes two.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() else null,
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(color)
        parcel.writeString(action)
        parcel.writeString(actionText)
        parcel.writeLong(ideaId)
        parcel.writeString(username)
        mediaCount?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // A present boolean is written as flag 1 and then 1 or 0, so false becomes 1, 0.
        showInstagramNickname?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        shouldInstagramReauthenticate?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<InterviewItemMeta> {
        override fun createFromParcel(parcel: Parcel): InterviewItemMeta {
            return InterviewItemMeta(parcel)
        }

        override fun newArray(size: Int): Array<InterviewItemMeta?> {
            return arrayOfNulls(size)
        }
    }

}
