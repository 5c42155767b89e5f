/*
 * Carries the reply to a code request: a phone code hash, two timeouts and an attempt limit. Gson
 * reads it from JSON by the SerializedName keys, and it can be passed around in a Parcel. Parcel
 * writes and reads follow one fixed order: hash, timeout, resendTimeout, maxAttempts.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * resendTimeout is the only var, so it alone can be changed after the object is built.
 */
class SendCodeResponse(
    @SerializedName("phone_code_hash") val phoneCodeHash: String,
    val timeout: Long,
    @SerializedName("resend_timeout") var resendTimeout: Long,
    @SerializedName("max_attempts") val maxAttempts: Int
) : Data() {
    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<SendCodeResponse> {
        override fun createFromParcel(source: Parcel): SendCodeResponse {
            // readString()!! throws if the parcel holds a null hash. The named arguments still run
            // in the order written, which matches writeToParcel.
            return SendCodeResponse(
                phoneCodeHash = source.readString()!!,
                timeout = source.readLong(),
                resendTimeout = source.readLong(),
                maxAttempts = source.readInt()
            )
        }

        override fun newArray(size: Int): Array<SendCodeResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(phoneCodeHash)
        dest.writeLong(timeout)
        dest.writeLong(resendTimeout)
        dest.writeInt(maxAttempts)
    }
}
