/*
 * Wraps one mp4 string and parcels it as a single string, which Creator reads back.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class FilesData(val mp4: String = "") : Data() {
    private fun getFile() = this.mp4

    /**
     * hq does not affect the result; both true and false return mp4.
     */
    fun getURL(hq: Boolean) = getFile()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.mp4)
    }

    class Creator : Parcelable.Creator<FilesData> {
        /**
         * Throws if the parcel holds a null string at this position.
         */
        override fun createFromParcel(parcel: Parcel) = FilesData(parcel.readString()!!)

        override fun newArray(size: Int): Array<FilesData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilesData> = Creator()
    }
}
