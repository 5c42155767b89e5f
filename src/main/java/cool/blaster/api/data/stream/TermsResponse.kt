/*
 * Carries terms text as a single HTML string and makes it Parcelable by writing and reading that
 * one field.
 */
package cool.blaster.api.data.stream

import android.os.Parcel
import android.os.Parcelable

import cool.blaster.api.data.Data

class TermsResponse(
        val html: String
) : Data() {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TermsResponse> = object : Parcelable.Creator<TermsResponse> {
            // Reads back the one string that writeToParcel writes; the !! throws if the parcel
            // holds null there.
            override fun createFromParcel(source: Parcel): TermsResponse = TermsResponse(
                    source.readString()!!
            )

            override fun newArray(size: Int): Array<TermsResponse?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(html)
    }
}
