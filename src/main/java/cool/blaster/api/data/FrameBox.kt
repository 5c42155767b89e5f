/*
 * Integer rectangle (x, y, width, height), with every field defaulting to 0. It parcels its four
 * ints in declaration order, and Creator reads them back positionally in that same order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class FrameBox(val x: Int = 0,
                    val y: Int = 0,
                    val width: Int = 0,
                    val height: Int = 0) : Data() {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(x)
        dest.writeInt(y)
        dest.writeInt(width)
        dest.writeInt(height)
    }

    class Creator : Parcelable.Creator<FrameBox> {
        /**
         * All four arguments are Int and positional, so swapping any two writes in writeToParcel
         * would swap fields here without any error.
         */
        override fun createFromParcel(parcel: Parcel) =
            FrameBox(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<FrameBox>(size)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FrameBox> = Creator()
    }
}
