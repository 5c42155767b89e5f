/*
 * Response carrying an optional active-until value, filled by Gson from active_until and moved
 * between components as a Parcelable.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PremiumResponse(@SerializedName("active_until")
                           val activeUntil: Long? = null) : Data(), Parcelable {
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() != 0) parcel.readLong() else null
    ) {
    }

    /**
     * A Parcel has no nullable Long, so a leading int flag records presence: null writes only 0,
     * while 1700 writes 1 then 1700. The constructor reads the flag first and reads the Long only
     * when it is non-zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (activeUntil != null) {
            parcel.writeInt(1)
            parcel.writeLong(activeUntil)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PremiumResponse> {
        override fun createFromParcel(parcel: Parcel): PremiumResponse {
            return PremiumResponse(parcel)
        }

        override fun newArray(size: Int): Array<PremiumResponse?> {
            return arrayOfNulls(size)
        }
    }
}
