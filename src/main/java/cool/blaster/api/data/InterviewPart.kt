/*
 * Pairs a media file with a timeline span and reports that span as a whole-number duration.
 */
package cool.blaster.api.data

import cool.blaster.util.logd
import cool.camera.BlasterFile
import kotlin.math.max

class InterviewPart(
        partId: Long,
        start: Float,
        end: Float,
        val file: BlasterFile
) {
    val timeline = VideoTimeline(partId, start = start, finish = end)
    /**
     * Scales the span by 1000 and clamps it at zero: start 1.5 and end 4.25 give 2750, and an end
     * before the start gives 0.
     */
    val duration get() = max(0.0F, (timeline.finish - timeline.start) * 1000.0F).toInt().also {
        logd(message = "Part duration: $it")
    }
}
