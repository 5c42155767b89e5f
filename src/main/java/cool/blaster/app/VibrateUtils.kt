package cool.blaster.app

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short vibrations for taps: start for page switches, hapticShortFeedback for quick repeated
 * actions such as gift combos.
 */
object VibrateUtils {

    private val vibrator: Vibrator?
        get() = Application.context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    fun start() {
        vibrate(30L)
    }

    fun hapticShortFeedback() {
        vibrate(10L)
    }

    @Suppress("DEPRECATION")
    private fun vibrate(millis: Long) {
        val vibrator = vibrator ?: return
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(millis)
        }
    }
}
