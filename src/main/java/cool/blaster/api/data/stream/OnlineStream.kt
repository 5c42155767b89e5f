/*
 * Pairs a stream id with an optional preview string that Gson parses and that is passed through
 * Parcels. Because preview may be null, it is written and read with nullable Parcel string calls
 * and no assertion.
 */
package cool.blaster.api.data.stream

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import cool.blaster.api.data.Data

data class OnlineStream(
    @SerializedName("id") val id: Long,
    @SerializedName("preview") val preview: String? = null
) : Data() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The id is written first and the preview second, and createFromParcel reads them in this
        // same order.
        parcel.writeLong(id)
        parcel.writeString(preview)
    }

    class Creator : Parcelable.Creator<OnlineStream> {
        override fun createFromParcel(parcel: Parcel): OnlineStream =
            OnlineStream(parcel.readLong(), parcel.readString())

        override fun newArray(size: Int): Array<OnlineStream?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OnlineStream> = Creator()
    }
}
