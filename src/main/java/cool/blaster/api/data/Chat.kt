/*
 * Wraps a single DialogData as a Data item, and its parcel form is just the dialog's parcel form:
 * writing delegates to the dialog and reading to DialogData.CREATOR, with nothing added around it.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class Chat(
    val dialog: DialogData
) : Data() {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dialog.writeToParcel(dest, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Chat> = object : Parcelable.Creator<Chat> {
            override fun createFromParcel(source: Parcel): Chat = Chat(DialogData.CREATOR.createFromParcel(source))

            override fun newArray(size: Int): Array<Chat?> = arrayOfNulls(size)
        }
    }
}
