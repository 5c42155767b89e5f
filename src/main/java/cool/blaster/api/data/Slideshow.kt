/*
 * Holds one slideshow template as read from JSON by Gson and lets it pass between Android
 * components through a Parcel. Its getters turn the hex average color into a color int, use the
 * last path segment of the source URL as the template file name, and place that name in the render
 * worker's template cache folder. getDuration builds on getRepeatCount. createFromParcel must read
 * fields in exactly the order writeToParcel writes them.
 */
package cool.blaster.api.data

import android.graphics.Color
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.api.worker.VideoRenderWorker
import java.io.File
import kotlin.math.min

data class Slideshow(
    val id: Long,
    val icon: String,
    @SerializedName("source_url") val sourceUrl: String,
    @SerializedName("example_url") val exampleUrl: String,
    @SerializedName("avg_color") val avgColor: String?,
    val preview: String?,
    @SerializedName("max_images") val maxImages: Int,
    @SerializedName("min_images") val minImages: Int,
    @SerializedName("frame_box" ) val frameBox: FrameBox,
    @SerializedName("frame_duration" ) val frameDuration: Float,
    val width: Int,
    val height: Int,
    val title: String
): Data() {
    /**
     * avgColor is stored without a leading '#', so one is added here; null gives transparent,
     * while a malformed string makes Color.parseColor throw IllegalArgumentException.
     */
    val color: Int get() = avgColor?.let { Color.parseColor("#$avgColor") } ?: Color.TRANSPARENT

    val templateSourcePath: String get() {
        val uri: Uri = Uri.parse(sourceUrl)
        // For ".../templates/a.mp4" this gives "a.mp4"; a URL with no path segments makes last()
        // throw NoSuchElementException.
        return uri.pathSegments.last()
    }

    val cachedFile: File get() {
        return File(VideoRenderWorker.videoTemplatesCacheFolder, templateSourcePath)
    }

    // How many whole groups of images fit into maxImages, at most 3
    fun getRepeatCount(group: Int): Int = min(3, (maxImages - maxImages % group) / group)
    /**
     * Result is in milliseconds, truncated by toLong. Example: maxImages 10, group 3,
     * frameDuration 0.5 gives 3 repeats and 3 × 0.5 × 3 × 1000 = 4500. A group of 0 throws
     * ArithmeticException in getRepeatCount.
     */
    fun getDuration(group: Int): Long {
        return (group * frameDuration * getRepeatCount(group) * 1000).toLong()
    }

    companion object CREATOR : Parcelable.Creator<Slideshow> {
        /**
         * The !! on icon, sourceUrl, exampleUrl and title expects those strings to have been
         * written non-null.
         */
        override fun createFromParcel(input: Parcel) = Slideshow(
            input.readLong(),
            input.readString()!!,
            input.readString()!!,
            input.readString()!!,
            input.readString(),
            input.readString(),
            input.readInt(),
            input.readInt(),
            FrameBox.CREATOR.createFromParcel(input),
            input.readFloat(),
            input.readInt(),
            input.readInt(),
            input.readString()!!
        )

        override fun newArray(size: Int): Array<Slideshow?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(output: Parcel, flags: Int) = with(output) {
        writeLong(id)
        writeString(icon)
        writeString(sourceUrl)
        writeString(exampleUrl)
        writeString(avgColor)
        writeString(preview)
        writeInt(maxImages)
        writeInt(minImages)
        // FrameBox is written inline with no class name, so createFromParcel must call
        // FrameBox.CREATOR at exactly this position.
        frameBox.writeToParcel(output, 0)
        writeFloat(frameDuration)
        writeInt(width)
        writeInt(height)
        writeString(title)
        Unit
    }
}
