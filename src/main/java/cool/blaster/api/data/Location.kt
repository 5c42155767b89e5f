/*
 * Holds two double coordinates and passes them between Android components as a Parcelable.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class Location(
        val x: Double,
        val y: Double
) : Data() {

    /**
     * Reads x and then y, matching writeToParcel. Swapping the order would silently transpose the
     * coordinates.
     */
    constructor(parcel: Parcel) : this(
            parcel.readDouble(),
            parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(x)
        parcel.writeDouble(y)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            return Location(parcel)
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }

}
