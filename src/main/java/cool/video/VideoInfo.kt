/*
 * Holds a video's duration, size, MIME type, rotation and whether it has video and audio tracks,
 * read either from Android's MediaMetadataRetriever or from FFprobe. `get` tries the retriever
 * first and calls itself again with a higher attempt count after each failure. From the fifth
 * attempt on, it builds the info from FFprobe's stream list instead. `getVideoDuration` asks
 * FFprobe first, falls back to `get`, and retries up to five more times while the duration is
 * still 0. Both paths block the calling thread with `sleep`, so callers should run them off the
 * main thread.
 */
package cool.video

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock.sleep
import android.util.Size

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFprobe
import com.arthenica.mobileffmpeg.StreamInformation

import cool.blaster.app.Application
import cool.blaster.util.getBoolValue
import cool.blaster.util.getIntValue
import cool.blaster.util.getLongValue
import cool.blaster.util.getStringValue
import cool.blaster.util.logd
import cool.blaster.util.sendThrowable
import cool.blaster.util.toFile

import java.io.File

data class VideoInfo(
    val uri: Uri,
    val duration: Long,
    val size: Size,
    val mimeType: String,
    val rotation: Int,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
) {

    val width get() = size.width
    val height get() = size.height

    /**
     * Both checks must pass, so a URI ending in ".MP4" returns false, and so does an FFprobe
     * result whose MIME type was set to plain "video".
     */
    fun isMp4() = uri.toString().endsWith(".mp4") && mimeType.startsWith("video/mp4")

    override fun toString(): String {
        return "[uri=$uri\nduration=$duration\nsize=$size\nmimeType=$mimeType\nrotation=$rotation\nhasVideo=$hasVideo\nhasAudio=$hasAudio]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoInfo) return false

        if (uri != other.uri) return false
        if (duration != other.duration) return false
        if (size != other.size) return false
        if (mimeType != other.mimeType) return false
        if (rotation != other.rotation) return false
        if (hasVideo != other.hasVideo) return false
        if (hasAudio != other.hasAudio) return false

        return true
    }

    /**
     * Combines the fields in the same order that `equals` compares them, so equal objects get
     * equal hashes; each boolean adds 1 or 0.
     */
    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + rotation
        result = 31 * result + if (hasVideo) 1 else 0
        result = 31 * result + if (hasAudio) 1 else 0
        return result
    }

    companion object {

        // Tries FFprobe first, then the metadata retriever, retrying a few times while the file may still be settling
        fun getVideoDuration(uri: Uri, attempt: Int = 0): Long {
            // The 100 ms wait runs on every pass, including the first, so even a file that
            // succeeds at once costs at least this delay.
            sleep(100)
            val videoFile = uri.toFile()
            var duration = 0L
            try {
                val info = FFprobe.getMediaInformation(videoFile.absolutePath)
                if (info != null) duration = info.duration
            } catch (e: Throwable) {
                sendThrowable(e)
            }
            if (duration == 0L)
                // `get` may itself retry the retriever and then fall back to FFprobe; a null
                // result leaves the duration at 0.
                duration = get(videoFile)?.duration ?: 0
            // `attempt` runs from 0 to 5, so there are at most six passes; after the last one, 0
            // is returned.
            if (duration == 0L && attempt < 5) {
                sleep(60)
                return getVideoDuration(Uri.fromFile(videoFile), attempt + 1)
            }
            return duration
        }

        fun get(file: File) = get(Uri.fromFile(file))

        fun get(uri: Uri, attempts: Int = 0): VideoInfo? {
            // After repeated retriever failures, fall back to FFprobe
            if (attempts >= 5) {
                // Passes the path part of the URI, not the full URI string, to FFprobe.
                val info = FFprobe.getMediaInformation(uri.path)
                if (info == null) {
                    sendThrowable(NullPointerException("Can't take test info. Last command: ${Config.getLastCommandOutput()}"))
                    return null
                }
                var videoStream: StreamInformation? = null
                var audioStream: StreamInformation? = null
                // If a file has several streams of the same type, the last one listed is kept.
                info.streams.forEach { stream ->
                    when (stream.type) {
                        "video" -> videoStream = stream
                        "audio" -> audioStream = stream
                    }
                }

                // Size is normalized so that width is never larger than height
                val videoSize = videoStream?.let {
                    // For example, a 1920x1080 stream becomes Size(1080, 1920).
                    if (it.width > it.height) {
                        Size(it.height.toInt(), it.width.toInt())
                    } else {
                        Size(it.width.toInt(), it.height.toInt())
                    }
                } ?: Size(0, 0)
                val rotation = videoStream?.let {
                    try {
                        // A missing or non-numeric "rotate" tag yields 0.
                        it.getMetadata("rotate")?.toInt() ?: 0
                    } catch (e: Exception) {
                        0
                    }
                } ?: 0

                var mimeType = ""
                videoStream?.let {
                    // With no video stream, `mimeType` stays empty, so `isMp4` is false for
                    // audio-only files.
                    mimeType = if (it.format.contains("mp4") || uri.toString().endsWith(".mp4"))
                        "video/mp4"
                    else
                        "video"
                }
                return VideoInfo(
                    uri,
                    info.duration,
                    videoSize,
                    mimeType,
                    rotation,
                    videoStream != null,
                    audioStream != null,
                )
            }

            // The extra 120 ms applies only before the second retriever try, on top of the 100 ms
            // already waited after the first failure.
            if (attempts == 1)
                sleep(120)
            val m = MediaMetadataRetriever()
            return try {
                m.setDataSource(Application.context, uri)

                val width = m.getIntValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = m.getIntValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val rotation = m.getIntValue(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                // With rotation 90 and a stored 1920x1080 frame, `size` becomes 1080x1920, so it
                // describes the frame as displayed.
                val size = when (rotation) {
                    90, 270 -> Size(height, width)
                    else -> Size(width, height)
                }

                val video = VideoInfo(
                    uri,
                    m.getLongValue(MediaMetadataRetriever.METADATA_KEY_DURATION),
                    size,
                    m.getStringValue(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                    rotation,
                    m.getBoolValue(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO),
                    m.getBoolValue(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
                )
                // The retriever is released on both paths; the failure path wraps `release` so
                // that an error there cannot stop the retry.
                m.release()
                logd(message = "Video info: $video")
                video
            } catch (e: Throwable) {
                runCatching { m.release() }
                sendThrowable(e)
                // Attempts 0 to 4 use the retriever; the recursive call with attempt 5 switches to
                // FFprobe.
                sleep(100)
                get(uri, attempts + 1)
            }
        }
    }
}
