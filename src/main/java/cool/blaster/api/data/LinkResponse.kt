/*
 * Wraps one link string so it can be passed between Android components as a Parcelable. The parcel
 * holds only that string.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class LinkResponse(
        val link: String
) : Data() {
    constructor(parcel: Parcel) : this(
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(link)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LinkResponse> {
        override fun createFromParcel(parcel: Parcel): LinkResponse {
            return LinkResponse(parcel)
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<LinkResponse?> {
            return arrayOfNulls(size)
        }
    }
}
