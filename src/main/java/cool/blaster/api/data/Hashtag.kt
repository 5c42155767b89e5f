/*
 * Holds a hashtag's title and image, writes them into an Android Parcel and rebuilds them through
 * CREATOR.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class Hashtag(
    val title: String,
    val image: String
) : Data() {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order must match the reads in Creator, which take title first and then image.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.title)
        dest.writeString(this.image)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Hashtag> = Creator()
    }

    class Creator : Parcelable.Creator<Hashtag> {
        /**
         * The !! throws if either string comes back null.
         */
        override fun createFromParcel(source: Parcel): Hashtag {
            return Hashtag(
                source.readString()!!,
                source.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Hashtag?> {
            return arrayOfNulls(size)
        }
    }
}
