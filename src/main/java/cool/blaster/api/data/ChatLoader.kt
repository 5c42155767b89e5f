/*
 * Singleton message that marks a loading row in a message list, using id -1 and the
 * item_message_loader layout as its view type.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import cool.blaster.R

object ChatLoader : MessageData(-1, true, 0, 0, "", "1970-01-01T22:51:40.982Z", 1, "loader", null) {
    override fun getItemViewType(): Int = R.layout.item_message_loader

    @JvmField
    val CREATOR: Parcelable.Creator<ChatLoader?> = object : Parcelable.Creator<ChatLoader?> {
        // Only the marker 1 is written, so no state is carried: reading gives back this same
        // object for any nonzero int and null for 0.
        override fun createFromParcel(source: Parcel): ChatLoader? = if (source.readInt() != 0) ChatLoader else null

        override fun newArray(size: Int): Array<ChatLoader?> = arrayOfNulls(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
