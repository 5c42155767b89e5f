/*
 * Carries the active_until value from JSON and passes it through an Android Parcel as a single
 * Int, which the Creator held in CREATOR reads back.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class HyperBlasterResponse(
    @SerializedName("active_until")
    val activeUntil: Int
) : Data() {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only one Int is written, so createFromParcel reads exactly one back, and adding a field
     * means changing both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.activeUntil)
    }

    class Creator : Parcelable.Creator<HyperBlasterResponse> {
        override fun createFromParcel(source: Parcel): HyperBlasterResponse {
            return HyperBlasterResponse(source.readInt())
        }

        override fun newArray(size: Int): Array<HyperBlasterResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HyperBlasterResponse> = Creator()
    }
}
