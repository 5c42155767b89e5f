/*
 * Keeps an ordered list of recorded video parts in one shared object, and restores that list from
 * a JSON preference the first time the object is used. Recording code appends parts with
 * addVideoPart and trims them with removeLastPart, removeAllSmallParts or clear. It reads totals
 * and remaining time from the duration getters. Edits stay in memory only until
 * saveMultiPartsToPrefs writes them back, so that call must follow any change that should survive
 * a restart. createVideoFromParts passes the part files that still exist to VideoJoinProcess to
 * build one output file.
 */
package cool.blaster.app

import android.util.Log
import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.CachedMultiPartVideo
import cool.blaster.api.data.MultiVideoPart
import cool.blaster.data.DataModule
import cool.blaster.util.getStringPref
import cool.blaster.util.loge
import cool.blaster.util.logd
import cool.blaster.util.putStringPref
import cool.blaster.util.removePref
import cool.blaster.util.toJson
import cool.camera.BlasterCamera
import cool.camera.BlasterFile
import cool.video.VideoJoinProcess
import java.io.File
import kotlin.math.max
import kotlin.math.round

object MultipartVideoController {

    private const val MULTIPART_VIDEO_KEY = "cached_multipart_video"

    const val MIN_FINAL_VIDEO_DURATION = 2_000L
    const val MAX_FINAL_VIDEO_DURATION = 30_000L

    var multipartVideo: CachedMultiPartVideo
        private set

    /**
     * Runs once, on first access. If any part's file is not reported present by
     * InterviewController.isFileExist, the whole restored list is discarded and its preference
     * removed, so a partial set of parts is never restored.
     */
    init {
        val cachedVideo: CachedMultiPartVideo? = DataModule.jsonSerializer.fromJson(
            getStringPref(MULTIPART_VIDEO_KEY),
            object : TypeToken<CachedMultiPartVideo>() {}.type
        )

        // Check if video parts exist on the device, otherwise drop all parts
        if (cachedVideo != null) {
            val isCached = cachedVideo.parts.all { videoPart -> InterviewController.isFileExist(videoPart.file) }
            if (isCached) {
                multipartVideo = cachedVideo
            } else {
                multipartVideo = CachedMultiPartVideo()
                removePref(MULTIPART_VIDEO_KEY)
            }
        } else {
            multipartVideo = CachedMultiPartVideo()
        }
    }

    fun createVideoFromParts(width: Int, height: Int, callback: (File) -> Unit, errorCallback: (String) -> Unit) {
        Log.d("JoinVideoTestNew", "createVideoFromParts")
        // Parts whose file no longer exists are skipped without notice, so fewer clips may be
        // joined than the list holds.
        val videoFiles = multipartVideo.parts
            .map { it.file }
            .filter { it.isExist }
            .map { it.outputFile }
        Log.d("JoinVideoTestNew", "videoFiles: $videoFiles")
        // The completion lambda gets either a file or a throwable. A null file sends the
        // throwable's text to errorCallback.
        VideoJoinProcess(videoFiles.toTypedArray(), width, height, { file, throwable ->
            if (file != null) {
                Log.d("JoinVideoTestNew", "file done: $file")
                callback(file)
            } else {
                Log.d("JoinVideoTestNew", "error: $throwable")
                errorCallback(throwable.toString())
            }
        }).start()
    }

    /**
     * Sums every part's duration, including zero or negative values, whereas getVideoDuration
     * skips those.
     */
    fun getDuration(): Long {
        return multipartVideo.parts.map { it.duration.toLong() }.sum()
    }

    fun addVideoPart(localDuration: Long, file: BlasterFile) {
        multipartVideo.also {
            // Each part starts where the previous one finished, so the parts form one continuous
            // timeline. For example, after a part ending at 4.0, a localDuration of 2500 is stored
            // as 4.0 to 6.5.
            val start = if (it.parts.isNotEmpty()) {
                it.parts[it.parts.lastIndex].finish
            } else {
                0F
            }
            val finish = max(0F, start + localDuration / 1_000F)
            it.parts.add(MultiVideoPart(start, finish, file))
        }
    }

    /**
     * Returns true whenever the list was non-empty. The removed part's file is also handed to
     * InterviewController.removeFile.
     */
    fun removeLastPart(): Boolean {
        return multipartVideo.run {
            if (parts.isEmpty()) {
                false
            } else {
                val part = parts.pollLast()
                if (part != null) {
                    this@MultipartVideoController.logd(msg = "Video part has been removed")
                    InterviewController.removeFile(part.file)
                } else {
                    this@MultipartVideoController.loge(msg = "Can't remove video part")
                }
                true
            }
        }
    }

    fun removeAllSmallParts(): Int {
        // Candidates are first collected into a separate list, so the live list is not modified
        // while it is being iterated.
        val candidates = multipartVideo.parts.filter { it.duration < BlasterCamera.MIN_DURATION }
        var count = 0
        candidates.forEach {
            multipartVideo.parts.remove(it)
            InterviewController.removeFile(it.file)
            count++
        }
        logd(msg = "Removed video parts count: $count")
        return count
    }

    /**
     * Hands every part file to InterviewController.removeFile before emptying the list and
     * dropping the stored preference.
     */
    fun clear() {
        multipartVideo.parts.forEach { InterviewController.removeFile(it.file) }
        multipartVideo.parts.clear()
        removePref(MULTIPART_VIDEO_KEY)
    }

    fun getCurrentPart(): MultiVideoPart? {
        return if (multipartVideo.parts.isEmpty()) {
            null
        } else {
            multipartVideo.parts.last()
        }
    }

    fun hasParts(): Boolean = multipartVideo.parts.isNotEmpty()

    fun getCurrentPartDuration(): Int = getCurrentPart()?.duration ?: 0

    /**
     * Divides the budget left for the current part by 1000, rounds it and never returns below 1.
     * For example, 18000 left and a current part of 4000 gives round(14.0) = 14.
     */
    fun getPartTimeLeft(): Int = max(1, round((getMaxPartDuration() - (getCurrentPart()?.duration ?: 0)) / 1_000F).toInt())

    /**
     * Time left for recording
     */
    fun getMaxPartDuration(): Long {
        // The result is the limit from CreateCardController.getMaxFinalVideoDuration(1) minus the
        // recorded total, clamped to the range 0 to that limit. With a limit of 30000 and 12000
        // recorded it returns 18000; with 31000 recorded it returns 0.
        var duration = CreateCardController.getMaxFinalVideoDuration(1) - getVideoDuration()
        if (duration < CreateCardController.getMaxFinalVideoDuration(1)) {
            if (duration <= 0) {
                duration = 0
            }
        } else {
            duration = CreateCardController.getMaxFinalVideoDuration(1)
        }
        return duration
    }

    /**
     * stopIndex is inclusive and must not exceed lastIndex, or the loop reads past the list; a
     * negative stopIndex yields 0. Only positive part durations are added.
     */
    fun getVideoDuration(stopIndex: Int = multipartVideo.parts.lastIndex): Int {
        return multipartVideo.parts.let { parts ->
            if (parts.isEmpty()) {
                logd(msg = "Current interview duration: 0")
                0
            } else {
                var duration = 0
                if (stopIndex >= 0) {
                    for (i in 0..stopIndex) {
                        val partDuration = multipartVideo.parts[i].duration
                        if (partDuration > 0) {
                            logd(msg = "Part $i duration $partDuration")
                            duration += partDuration
                        }
                    }
                }
                logd(msg = "Current interview duration: $duration")
                duration
            }
        }
    }

    /**
     * An empty list removes the key instead of storing an empty object, so the next start begins
     * from a fresh CachedMultiPartVideo.
     */
    fun saveMultiPartsToPrefs() {
        multipartVideo.also { video ->
            if (video.parts.isNotEmpty()) {
                logd(msg = "Multi parts has been saved to prefs")
                putStringPref(MULTIPART_VIDEO_KEY, video.toJson())
            } else {
                removePref(MULTIPART_VIDEO_KEY)
            }
        }
    }

}
