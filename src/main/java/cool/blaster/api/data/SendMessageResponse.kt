/*
 * Holds a sent message and an optional dialog. It parcels the message, then a presence marker,
 * then the dialog's fields when there is one.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class SendMessageResponse(
    val message: MessageData,
    val dialog: DialogData? = null
) : Data() {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<SendMessageResponse> {
        override fun createFromParcel(source: Parcel): SendMessageResponse {
            // message goes through readParcelable with this class's loader, while dialog is read
            // directly through DialogData.CREATOR. Each must match its write call.
            return SendMessageResponse(
                message = source.readParcelable(SendMessageResponse::class.java.classLoader)!!,
                dialog = if (source.readInt() != 0) DialogData.CREATOR.createFromParcel(source) else null
            )
        }

        override fun newArray(size: Int): Array<SendMessageResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(message, flags)
        // The 1 or 0 marker tells Creator whether dialog fields follow. For null, only the 0 is
        // written.
        if (dialog != null) {
            dest.writeInt(1)
            dialog.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

}
