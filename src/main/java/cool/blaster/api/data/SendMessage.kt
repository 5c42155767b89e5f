/*
 * Request body that sends text to a user, with user_id as the JSON key. It also parcels userId,
 * then text.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SendMessage(
    @SerializedName("user_id") val userId: Long,
    val text: String
) : Data() {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<SendMessage> {
        override fun createFromParcel(source: Parcel): SendMessage {
            // The text is read with !!, so a null string in the parcel throws a
            // NullPointerException.
            return SendMessage(
                userId = source.readLong(),
                text = source.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SendMessage?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
        dest.writeString(text)
    }
}
