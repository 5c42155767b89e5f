/*
 * Passes a list of slideshows through a Parcel as a count followed by each Slideshow written
 * inline, in list order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class SlideshowList(
    val slideshows: ArrayList<Slideshow>
): Data() {
    companion object CREATOR : Parcelable.Creator<SlideshowList> {

        override fun createFromParcel(input: Parcel): SlideshowList {
            // The leading count says how many Slideshow records follow; zero yields an empty list.
            val size = input.readInt()
            val slideshows = arrayListOf<Slideshow>()
            for (i in 0 until size) {
                slideshows.add(Slideshow.CREATOR.createFromParcel(input))
            }
            return SlideshowList(slideshows)
        }

        override fun newArray(size: Int): Array<SlideshowList?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(output: Parcel, flags: Int) = with(output) {
        writeInt(slideshows.size)
        // Entries carry no null markers or class names, so each must be read back with
        // Slideshow.CREATOR in this same order.
        for (i in slideshows) i.writeToParcel(output, 0)
        Unit
    }
}
