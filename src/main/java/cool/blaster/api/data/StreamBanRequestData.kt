/*
 * Describes a ban request, built from a reason id, an optional user or stream id, a duration in
 * seconds and a type string. Gson maps it to snake_case keys. In a Parcel, each nullable id is
 * preceded by an int flag saying whether a value follows.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

data class StreamBanRequestData(
    @SerializedName("reason_id") val reasonId: Int,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("time_sec") val timeSec: Long = TimeUnit.DAYS.toSeconds(7),
    @SerializedName("stream_id") val streamId: Long? = null,
    val type: String = "user"
): Data() {
    companion object CREATOR : Parcelable.Creator<StreamBanRequestData> {
        override fun createFromParcel(input: Parcel) = StreamBanRequestData(
            input.readInt(),
            if (input.readInt() != 0) input.readLong() else null,
            input.readLong(),
            if (input.readInt() != 0) input.readLong() else null,
            input.readString()!!
        )

        override fun newArray(size: Int): Array<StreamBanRequestData?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(output: Parcel, flags: Int) = with(output) {
        writeInt(reasonId)
        // Parcel has no nullable long, so this writes 1 and then the id, or only 0.
        if (userId != null) {
            writeInt(1)
            writeLong(userId)
        } else {
            writeInt(0)
        }
        writeLong(timeSec)
        if (streamId != null) {
            writeInt(1)
            writeLong(streamId)
        } else {
            writeInt(0)
        }
        writeString(type)
        Unit
    }
}
