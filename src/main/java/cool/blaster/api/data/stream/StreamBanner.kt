/*
 * Describes a banner tied to a user, with nullable url and image strings. Gson parses it from
 * snake_case keys, and it is passed between components as a Parcelable.
 */
package cool.blaster.api.data.stream

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import cool.blaster.api.data.Data

data class StreamBanner(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("url") val url: String?,
    @SerializedName("image") val image: String?
) : Data() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order long, string, string must match the reads in Creator.createFromParcel.
        // url and image may be null, since neither read asserts non-null.
        parcel.writeLong(userId)
        parcel.writeString(url)
        parcel.writeString(image)
    }

    class Creator : Parcelable.Creator<StreamBanner> {
        override fun createFromParcel(parcel: Parcel): StreamBanner =
            StreamBanner(parcel.readLong(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<StreamBanner?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamBanner> = Creator()
    }
}
