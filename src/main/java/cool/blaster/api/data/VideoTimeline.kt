/*
 * Carries a video's id, category and start/finish range between Android components by flattening
 * it into a Parcel and rebuilding it through CREATOR. CREATOR must read the fields in the same
 * order that writeToParcel writes them.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class VideoTimeline(
    val id: Long,
    val category: String = "interview",
    var start: Float = 0f,
    var finish: Float = 0f
) : Data() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order here is the Parcel layout: long, string, float, float.
        with(dest) {
            writeLong(id)
            writeString(category)
            writeFloat(start)
            writeFloat(finish)
        }
    }

    class Creator : Parcelable.Creator<VideoTimeline> {
        override fun createFromParcel(parcel: Parcel): VideoTimeline
            = VideoTimeline(parcel.readLong(), parcel.readString()!!, parcel.readFloat(), parcel.readFloat())
        override fun newArray(size: Int) = arrayOfNulls<VideoTimeline>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoTimeline> = Creator()
    }
}
