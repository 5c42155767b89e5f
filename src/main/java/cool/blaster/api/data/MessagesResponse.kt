/*
 * Wraps a message count and a message list for Parcel transfer. The count is stored as its own
 * value, separately from the list length. The list is written as its length followed by each
 * message through writeParcelable, and the Parcel constructor reads the same sequence back.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class MessagesResponse(

    val count: Int,
    val messages: ArrayList<MessageData>

) : Data(), Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        ArrayList<MessageData>().apply repeat@{
            val size = parcel.readInt()
            repeat(size) {
                // The class loader lets readParcelable resolve the MessageData class named in the
                // parcel.
                add(parcel.readParcelable(MessagesResponse::class.java.classLoader))
            }
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // count is written apart from the list length, so the two can differ.
        parcel.writeInt(count)
        with(messages) {
            parcel.writeInt(size)
            forEach {
                parcel.writeParcelable(it, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MessagesResponse> {
            override fun createFromParcel(parcel: Parcel): MessagesResponse {
                return MessagesResponse(parcel)
            }

            override fun newArray(size: Int): Array<MessagesResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
