/*
 * Wraps a card together with the response timestamp, code and status, and moves all four through a
 * Parcel: the card is written first through its own writeToParcel and read back through
 * CardData.CREATOR, then the scalars follow in a fixed order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CardDataContainer(
    val card: CardData,
    val timestamp: Long,
    @SerializedName("response_code") val responseCode: Int,
    @SerializedName("status") val status: String
) : Data() {
    override fun describeContents(): Int = 0

    /**
     * The write order (card, timestamp, responseCode, status) must match the read order in
     * createFromParcel, or every field after the mismatch is read wrongly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        card.writeToParcel(dest, 0)
        dest.writeLong(timestamp)
        dest.writeInt(responseCode)
        dest.writeString(status)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardDataContainer> = object : Parcelable.Creator<CardDataContainer> {
            override fun createFromParcel(source: Parcel): CardDataContainer = CardDataContainer(
                CardData.CREATOR.createFromParcel(source),
                source.readLong(),
                source.readInt(),
                source.readString()!!
            )

            override fun newArray(size: Int): Array<CardDataContainer?> = arrayOfNulls(size)
        }
    }
}
