/*
 * Gson-parsed error body that can also be parcelled. Its two nullable messages are written and
 * read in the same order, message first.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ErrorResponse(
        @SerializedName("message") val message: String? = null,
        @SerializedName("localized_message") val localizedMessage: String? = null
) : Data(){
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeString(localizedMessage)
    }

    companion object CREATOR : Parcelable.Creator<ErrorResponse> {
        /**
         * readString may return null, which the nullable fields accept.
         */
        override fun createFromParcel(p: Parcel): ErrorResponse = ErrorResponse(p.readString(), p.readString())
        override fun newArray(size: Int): Array<ErrorResponse?> = arrayOfNulls(size)
    }
}
