/*
 * Countdown presets shown before recording starts, each pairing a delay with the Lottie asset to
 * play. Every object also carries a progress flag and an interruption flag that callers share.
 */
package cool.blaster.util

import java.util.concurrent.atomic.AtomicBoolean

sealed class StartRecordTimer(
    val delayMs: Long,
    val lottieAnimationName: String,
) {
    val isInProgress = AtomicBoolean(false)
    var wasInterrupted = false

    /**
     * Returns the current interruption flag and clears it, so each interruption is reported only
     * once.
     */
    fun resetInterrupted(): Boolean = wasInterrupted.also { wasInterrupted = false }

    object ThreeSeconds : StartRecordTimer(
        delayMs = 3_000L,
        lottieAnimationName = "lottie_countdown_3_sec.json",
    )

    object TenSeconds : StartRecordTimer(
        delayMs = 10_000L,
        lottieAnimationName = "lottie_countdown_10_sec.json",
    )
}
