/*
 * Photo model that Gson fills from JSON and that moves between Android components as a Parcelable,
 * holding an id, a preview URL and a URL.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PhotoData(
        val id: Long = 0,
        @SerializedName("preview_url") val previewUrl: String = "",
        val url: String
) : MediaData(), Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; changing the order on one side
     * alone shifts every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(previewUrl)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(parcel: Parcel): PhotoData {
            return PhotoData(parcel)
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }
}
