/*
 * Carries a stream id and an optional reason id, read from JSON by their Gson key names, and
 * parcels them as a long followed by a nullable string. createFromParcel reads the two back in
 * that same order, so both methods must change together.
 */
package cool.blaster.api.data.stream

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.Data

data class StreamFinishViewer(
    @SerializedName("stream_id")
    val streamId: Long,

    @SerializedName("reason_id")
    val reasonId: String?
) : Data() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamFinishViewer> =
            object : Parcelable.Creator<StreamFinishViewer> {
                override fun createFromParcel(parcel: Parcel): StreamFinishViewer {
                    return StreamFinishViewer(
                        parcel.readLong(),
                        parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<StreamFinishViewer?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(streamId)
        // writeString accepts null, and readString then gives null back, so a missing reasonId
        // survives the round trip.
        parcel.writeString(reasonId)
    }

    override fun describeContents(): Int {
        return 0
    }
}
