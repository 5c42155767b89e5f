/*
 * Carries a dialog list plus a separate count integer through a parcel. Writing puts count, then
 * the list length, then each dialog, and reading consumes them in that order, so both sides must
 * change together.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

class DialogsResponse(val count: Int, val dialogs: ArrayList<DialogData>) : Data() {
    override fun describeContents() = 0
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeInt(count)
        p.writeInt(dialogs.size)
        dialogs.forEach { it.writeToParcel(p, 0) }
    }

    companion object CREATOR : Parcelable.Creator<DialogsResponse> {
        override fun createFromParcel(p: Parcel): DialogsResponse {
            val count = p.readInt()
            var size = p.readInt()
            val dialogs = ArrayList<DialogData>(size)
            // Post-decrement runs the body exactly size times: 3 reads three dialogs, and a length
            // of 0 gives an empty list.
            while (size-- != 0) {
                dialogs.add(DialogData.CREATOR.createFromParcel(p))
            }
            return DialogsResponse(count, dialogs)
        }

        override fun newArray(size: Int): Array<DialogsResponse?> = arrayOfNulls(size)
    }
}
