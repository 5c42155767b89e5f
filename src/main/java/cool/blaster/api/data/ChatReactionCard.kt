/*
 * Describes the card that a chat reaction points to, and parcels its six fields in declaration
 * order. Its type string selects between the instagram and photo cases.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ChatReactionCard(
    val id: Long,
    val type: String,
    @SerializedName(value = "preview", alternate = ["preview_url"]) val preview: String?,
    val text: String?,
    val color: Int,
    @SerializedName("instagram_photos") val instagramPhotos: List<String>?
) : Data() {
    /**
     * These are exact, case-sensitive matches, so any other type value makes both checks false.
     */
    val isInstagram get() = "instagram" == type
    val isPhoto get() = "photo" == type

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(type)
        dest.writeString(preview)
        dest.writeString(text)
        dest.writeInt(color)
        dest.writeStringList(instagramPhotos)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatReactionCard> = object : Parcelable.Creator<ChatReactionCard> {
            // Only type is asserted non-null. The other strings may come back null, and
            // createStringArrayList returns null when a null list was written.
            override fun createFromParcel(source: Parcel): ChatReactionCard = ChatReactionCard(
                source.readLong(),
                source.readString()!!,
                source.readString(),
                source.readString(),
                source.readInt(),
                source.createStringArrayList()
            )

            override fun newArray(size: Int): Array<ChatReactionCard?> = arrayOfNulls(size)
        }
    }
}
