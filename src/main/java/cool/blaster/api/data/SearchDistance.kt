/*
 * Holds a search range from..to, with derived limits, and parcels the two ints in that order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class SearchDistance(
    val from: Int = 1,
    val to: Int = 0
) : Data() {
    companion object {
        @JvmField
        val CREATOR = Creator()

        /**
         * A to of NO_LIMIT means unbounded, and maxSearchDistance then reports MAX_DISTANCE: to =
         * -1 gives 1000.
         */
        const val NO_LIMIT = -1
        const val MAX_DISTANCE = 1000
    }

    /**
     * True when to is positive or NO_LIMIT, so the default to = 0 is unavailable.
     */
    val isAvailable: Boolean
        get() = to > 0 || to == NO_LIMIT

    val maxSearchDistance: Int
        get() = if (to == NO_LIMIT) MAX_DISTANCE else to

    val minSearchDistance: Int
        get() = from.coerceAtLeast(1)

    class Creator : Parcelable.Creator<SearchDistance> {
        override fun createFromParcel(source: Parcel): SearchDistance {
            // Kotlin evaluates arguments left to right, so the first readInt fills from and the
            // second fills to, as writeToParcel wrote them.
            return SearchDistance(source.readInt(), source.readInt())
        }

        override fun newArray(size: Int): Array<SearchDistance?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(from)
        dest.writeInt(to)
    }
}
