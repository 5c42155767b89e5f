/*
 * Describes a video read from JSON: its dimensions, preview frames at several sizes, playback
 * files and an average colour. Helpers pick the best preview frame, build the playback URL from
 * files and hlsReady, and parse the colour, while identity rests on id alone. Parcelling writes
 * every field in a fixed order, with a 1/0 flag ahead of each nullable non-string value, and
 * createFromParcel must read them back in exactly that order.
 */
package cool.blaster.api.data

import android.graphics.Color
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class VideoData(
        val id: Long,
        val duration: Float,

        @SerializedName("with_sound")
        val withSound: Boolean,
        val width: Int,
        val height: Int,
        var rotate: Int? = null,

        @SerializedName("first_frame_800")
        val firstFrame800: String? = null,

        @SerializedName("first_frame_320")
        val firstFrame320: String? = null,

        @SerializedName("first_frame_160")
        val firstFrame160: String? = null,

        @SerializedName("first_frame_130")
        val firstFrame130: String? = null,
        val files: FilesData?,

        @SerializedName("hls_ready")
        val hlsReady: Boolean = false,

        @SerializedName("avg_color")
        val avgColor: String? = null,

        @SerializedName("ios_frontal")
        val isBugFrontal: Boolean = false,

        @SerializedName("preview_video")
        val previewVideo: String? = null

) : MediaData(), Parcelable {

    /**
     * Tries frames from largest to smallest and skips null or blank ones. firstFrame130 is the
     * final fallback and is returned as is, even when null.
     */
    fun getVideoPreview(): String? = when {
        !firstFrame800.isNullOrBlank() -> firstFrame800
        !firstFrame320.isNullOrBlank() -> firstFrame320
        !firstFrame160.isNullOrBlank() -> firstFrame160
        else -> firstFrame130
    }

    /**
     * True only when previewVideo is neither null nor empty.
     */
    fun canShowAnimatedPreview(): Boolean = previewVideo.isNullOrEmpty().not()

    /**
     * Null when files is absent; otherwise files chooses the URL from hlsReady.
     */
    fun getVideoURL(): String? = files?.getURL(hlsReady)

    val videoURI: Uri get() = Uri.parse(getVideoURL())

    val previewURI: Uri get() = Uri.parse(getVideoPreview())

    /**
     * Prefixes the stored hex with "#", so "ff8800" parses to the colour #ff8800. A null value
     * yields 0, and text that Color.parseColor rejects makes it throw IllegalArgumentException.
     */
    val color: Int get() = if (avgColor != null) Color.parseColor("#$avgColor") else 0

    /**
     * Two instances with the same id are equal whatever their other fields hold, which replaces
     * the data class comparison. hashCode matches this by using id only.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoData

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "VideoData(id=$id, duration=$duration, withSound=$withSound, width=$width, height=$height, rotate=$rotate, firstFrame800=$firstFrame800, firstFrame320=$firstFrame320, firstFrame160=$firstFrame160, firstFrame130=$firstFrame130, files=$files, hlsReady=$hlsReady, avgColor=$avgColor, isBugFrontal=$isBugFrontal, previewVideo=$previewVideo)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeFloat(duration)
        parcel.writeInt(if (withSound) 1 else 0)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // A nullable Int is written as a 1 flag followed by the value, or as a lone 0.
        rotate?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // writeString accepts null, so the nullable strings need no flag.
        parcel.writeString(firstFrame800)
        parcel.writeString(firstFrame320)
        parcel.writeString(firstFrame160)
        parcel.writeString(firstFrame130)
        // FilesData writes its fields inline after a 1 flag, and createFromParcel reads them back
        // through FilesData.CREATOR.
        files?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeInt(if (hlsReady) 1 else 0)
        parcel.writeString(avgColor)
        parcel.writeInt(if (isBugFrontal) 1 else 0)
        parcel.writeString(previewVideo)
    }

    companion object CREATOR : Parcelable.Creator<VideoData> {
        override fun createFromParcel(parcel: Parcel): VideoData {
            // Arguments are evaluated in source order, named ones included, which keeps the reads
            // aligned with the writes in writeToParcel. Moving any argument would misread every
            // field after it.
            return VideoData(
                    parcel.readLong(),
                    parcel.readFloat(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    rotate = if (parcel.readInt() != 0) parcel.readInt() else null,
                    firstFrame800 = parcel.readString(),
                    firstFrame320 = parcel.readString(),
                    firstFrame160 = parcel.readString(),
                    firstFrame130 = parcel.readString(),
                    files = if (parcel.readInt() != 0) FilesData.CREATOR.createFromParcel(parcel) else null,
                    hlsReady = parcel.readInt() != 0,
                    avgColor = parcel.readString(),
                    isBugFrontal = parcel.readInt() != 0,
                    previewVideo = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<VideoData?> {
            return arrayOfNulls(size)
        }
    }
}
