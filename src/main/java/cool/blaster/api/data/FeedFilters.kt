/*
 * Carries feed filter settings (location, gender, age range and distance) through an Android
 * Parcel. writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads
 * them back in that same order, with the location handled by ParsedLocation's own parcel code.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class FeedFilters(val location: ParsedLocation,
                       val gender: String,
                       val ageFrom: Int,
                       val ageTo: Int,
                       val distance: Int) : Data() {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Location goes first and is read back through ParsedLocation.CREATOR. Any reordering here
        // must be mirrored in createFromParcel.
        location.writeToParcel(dest, 0)
        dest.writeString(gender)
        dest.writeInt(ageFrom)
        dest.writeInt(ageTo)
        dest.writeInt(distance)
    }

    class Creator : Parcelable.Creator<FeedFilters> {
        override fun createFromParcel(parcel: Parcel) =
            FeedFilters(ParsedLocation.CREATOR.createFromParcel(parcel),
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt())

        override fun newArray(size: Int): Array<FeedFilters?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FeedFilters> = Creator()
    }
}
