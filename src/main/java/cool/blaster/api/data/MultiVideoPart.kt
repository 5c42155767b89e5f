/*
 * Describes one piece of a file between start and finish and reports its length.
 */
package cool.blaster.api.data

import cool.blaster.util.logd
import cool.camera.BlasterFile

class MultiVideoPart(
    val start: Float,
    val finish: Float,
    val file: BlasterFile,
) {

    /**
     * The span is multiplied by 1000, truncated and clamped to zero; start 1.5, finish 3.25 gives
     * 1750, and every read logs the value.
     */
    val duration get() = ((finish - start).coerceAtLeast(0f) * 1000).toInt().also { logd(msg = "Part duration: $it") }

}
