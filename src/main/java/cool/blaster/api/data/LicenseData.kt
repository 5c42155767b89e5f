/*
 * Carries a license entry made of three strings: color, name and contents. Gson maps it from JSON,
 * and it is passed between Android components as a Parcelable.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class LicenseData(
        @SerializedName("color") val color: String,
        @SerializedName("name") val name: String,
        @SerializedName("contents") val contents: String
) : Data() {
    /**
     * Must read in the same order writeToParcel writes, which is color, name, contents. Otherwise
     * the strings land in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeString(name)
        parcel.writeString(contents)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LicenseData> {
        override fun createFromParcel(parcel: Parcel): LicenseData {
            return LicenseData(parcel)
        }

        override fun newArray(size: Int): Array<LicenseData?> {
            return arrayOfNulls(size)
        }
    }
}
