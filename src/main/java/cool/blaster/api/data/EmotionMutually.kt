/*
 * Parcels a stateless marker object by writing only a nonzero integer, which the creator reads
 * back to decide whether to build a new instance.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

class EmotionMutually : Data() {
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<EmotionMutually> {
        // A zero marker means no instance was written.
        override fun createFromParcel(parcel: Parcel): EmotionMutually? = if (parcel.readInt() != 0) EmotionMutually() else null
        override fun newArray(size: Int): Array<EmotionMutually?> = arrayOfNulls(size)
    }
}
