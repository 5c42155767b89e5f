/*
 * Describes a linked social network account by type, original name and optional phone. Gson maps
 * it from JSON, and it is passed between Android components as a Parcelable.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LinkedAccount(
        val type: SocialNetworkType,
        @SerializedName("original_name") val originalName: String = "",
        @SerializedName("phone") val phone: String? = null
) : Data() {
    /**
     * The type is read back with valueOf from the constant name writeToParcel wrote. Renaming an
     * enum constant breaks reading parcels that hold the old name, since an unknown name throws
     * IllegalArgumentException.
     */
    constructor(parcel: Parcel) : this(
            SocialNetworkType.valueOf(parcel.readString()),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(originalName)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LinkedAccount> {
        override fun createFromParcel(parcel: Parcel): LinkedAccount {
            return LinkedAccount(parcel)
        }

        override fun newArray(size: Int): Array<LinkedAccount?> {
            return arrayOfNulls(size)
        }
    }
}
