/*
 * Holds one recorded interview as an ordered list of video parts in a singleton, restoring it from
 * a JSON string preference on first use. Recording code appends parts with addVideoPart, which
 * chains each part's timeline onto the previous one, and can drop the last part or all too-short
 * parts, deleting their files. Duration helpers sum part durations in milliseconds and cap the
 * next part by the budget left under CreateCardController's final-video limit.
 * createInterviewFromParts passes the surviving part files to VideoJoinProcess to join them.
 * Changes reach storage only when saveInterviewToPrefs is called.
 */
package cool.blaster.app

import com.google.gson.reflect.TypeToken
import cool.blaster.api.data.CachedInterview
import cool.blaster.api.data.InterviewPart
import cool.blaster.api.data.VideoTimeline
import cool.blaster.data.DataModule
import cool.blaster.util.getStringPref
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.putStringPref
import cool.blaster.util.removePref
import cool.blaster.util.toJson
import cool.camera.BlasterCamera
import cool.camera.BlasterFile
import cool.video.VideoJoinProcess
import java.io.File
import kotlin.math.max
import kotlin.math.round

object InterviewController {
    const val MAX_INTERVIEW_DURATION: Long = 30000
    const val MAX_INTERVIEW_PART_DURATION: Long = 10000 // 10 sec
    private const val INTERVIEW_KEY = "cached_interview"

    var interview: CachedInterview
        private set

    init {
        interview =
            DataModule.jsonSerializer.fromJson(getStringPref(INTERVIEW_KEY), object : TypeToken<CachedInterview?>() {}.type)
                ?: CachedInterview()
        // The cached interview is kept only if every part's file still exists; otherwise both the
        // in-memory copy and the stored preference are reset. An empty cached list passes this
        // check.
        if (!interview.parts.all { isFileExist(it.file) }) {
            interview = CachedInterview()
            removePref(INTERVIEW_KEY)
        }
    }

    fun createInterviewFromParts(
        rotateCnt: Int,
        outWidth: Int,
        callback: (File) -> Unit,
        errorCallback: (String) -> Unit,
    ) {
        logd("Interview from parts")
        // Parts whose files have disappeared since recording are skipped, so the joined video can
        // have fewer segments than there are parts.
        val videoFiles = interview.parts
            .filter { it.file.isExist() }
            .map { it.file.outputFile }.toTypedArray()

        logd("Video files size: ${videoFiles.size}")

        VideoJoinProcess(
            videoFiles,
            rotateCnt,
            outWidth,
            callback = { videoFile, generalError ->
                if (videoFile != null) {
                    callback(videoFile)
                } else {
                    errorCallback("$generalError")
                }
            },
        ).start()
    }

    fun addVideoPart(startTimeMs: Long, durationMs: Long, file: BlasterFile) {
        // Timeline values are in seconds and continue from the previous part's finish. For
        // example, a previous finish of 4.5 and a durationMs of 2500 give start 4.5 and finish
        // 7.0. startTimeMs is stored exactly as passed.
        val startTimeSec = if (interview.parts.isNotEmpty()) interview.parts.last().timeline.finish else 0f
        val finishTimeSec = max(0f, startTimeSec + durationMs / 1000f)
        val part = InterviewPart(startTimeMs, startTimeSec, finishTimeSec, file)
        interview.parts.add(part)
    }

    fun removeLastPart(): Boolean {
        if (interview.parts.isEmpty()) {
            return false
        }
        // The part leaves the list before its file is deleted. The method returns false only when
        // there was nothing to remove.
        val part = interview.parts.last()
        // remove part
        interview.parts.remove(part)
        if (part != null) {
            logd("Interview part has been removed")
            removeFile(part.file)
        } else {
            loge("Can't remove interview part")
        }
        return true
    }

    fun isFileExist(path: BlasterFile?): Boolean {
        return path?.isExist() ?: false
    }

    fun removeFile(path: BlasterFile?) {
        when {
            path == null -> loge("Can't delete file with null path")
            // A file is deleted only if it exists; a missing file is just logged.
            isFileExist(path) -> {
                path.delete()
                logd("Interview file has been removed")
            }

            else -> loge("Can't remove interview file")
        }
    }

    fun removeAllSmallParts(): Int {
        var removedCnt = 0
        // An explicit iterator lets parts be removed safely while scanning the list.
        val iterator = interview.parts.iterator()
        while (iterator.hasNext()) {
            val part = iterator.next()
            if (part.duration < BlasterCamera.MIN_DURATION) {
                iterator.remove()
                removeFile(part.file)
                removedCnt++
            }
        }
        return removedCnt
    }

    fun clear() {
        // Deletes every part's file, then empties the list and drops the stored key. The same
        // interview object stays in place.
        interview.parts.forEach { removeFile(it.file) }
        interview.parts.clear()
        removePref(INTERVIEW_KEY)
    }

    fun getAllTimelines(): ArrayList<VideoTimeline> {
        return interview.parts.map { it.timeline }.toCollection(ArrayList())
    }

    fun getDuration(): Long {
        return interview.parts.sumOf { it.duration.toLong() }
    }

    fun getCurrentPart(): InterviewPart? {
        return interview.parts.lastOrNull()
    }

    fun hasParts(): Boolean {
        return interview.parts.isNotEmpty()
    }

    fun getCurrentPartDuration(): Int {
        return getCurrentPart()?.duration ?: 0
    }

    /**
     * Whole seconds left for the current part, rounded and never below 1. For example, a 10000 ms
     * maximum and a 3400 ms current part give round(6.6) = 7.
     */
    fun getPartTimeLeft(): Int {
        return max(
            1,
            round(
                (getMaxPartDuration() - (getCurrentPart()?.duration ?: 0)) / 1000f,
            ).toInt(),
        )
    }

    fun getMaxPartDuration(): Long {
        // With a 30000 ms final limit: 25000 ms recorded gives 5000, 32000 gives 0, and 15000
        // gives the 10000 cap.
        val diff = CreateCardController.getMaxFinalVideoDuration(0) - getInterviewDuration()
        return when {
            diff < MAX_INTERVIEW_PART_DURATION -> {
                if (diff <= 0) 0 else diff
            }
            else -> MAX_INTERVIEW_PART_DURATION
        }
    }


    // return video duration in ms
    fun getInterviewDuration(idx: Int = interview.parts.lastIndex): Int {
        if (interview.parts.isEmpty()) {
            logd("Current interview duration: 0")
            return 0
        }
        var durationTotal = 0
        // Sums parts 0..idx inclusive, so idx must not exceed lastIndex. Non-positive durations
        // are skipped, unlike getDuration, which sums them all.
        for (i in 0..idx) {
            val duration = interview.parts[i].duration
            if (duration > 0) {
                logd("Part $i duration $duration")
                durationTotal += duration
            }
        }
        logd("Current interview duration: $durationTotal")
        return durationTotal
    }

    fun getMaxInterviewDuration(): Long {
        val state = CreateCardController.getVideoTabState(0)
        // With music on and the microphone off, the limit is the music duration times 1000; for
        // example, 12.5 gives 12500. Otherwise it is 30000.
        val maxInterviewDuration = if (state.music != null && !state.microphoneEnabled) {
            (state.music!!.duration * 1000f).toLong()
        } else {
            MAX_INTERVIEW_DURATION
        }
        return maxInterviewDuration
    }

    fun saveInterviewToPrefs() {
        // An empty interview clears the stored key instead of saving an empty list.
        if (interview.parts.isNotEmpty()) {
            logd("Interview has been saved to prefs")
            putStringPref(INTERVIEW_KEY, interview.toJson())
        } else {
            removePref(INTERVIEW_KEY)
        }
    }
}
