/*
 * Holds a dialog count and a list of dialogs, and moves them through an Android Parcel.
 * writeToParcel writes the count, then the list size, then each dialog's own fields. The Creator
 * reads the same values in the same order, so both sides must change together.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class ResponseDialogs(
    val count: Int,
    val dialogs: ArrayList<DialogData>
) : Data() {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<ResponseDialogs> {
        override fun createFromParcel(source: Parcel): ResponseDialogs {
            // The count is stored apart from the list size, so it need not equal dialogs.size.
            val count = source.readInt()
            var size = source.readInt()
            val dialogs = ArrayList<DialogData>(size)
            // Reads exactly size dialogs, and each one takes its own fields from the parcel. A
            // size of 0 gives an empty list.
            while (size != 0) {
                dialogs.add(DialogData.CREATOR.createFromParcel(source))
                size--
            }
            return ResponseDialogs(count, dialogs)
        }

        override fun newArray(size: Int): Array<ResponseDialogs?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeInt(dialogs.size)
        dialogs.forEach {
            it.writeToParcel(dest, 0)
        }
    }
}
