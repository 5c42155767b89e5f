/*
 * Plays countdown and gift sounds through one shared SoundPool, which loads its six clips when the
 * object is first used. The countdown runs in a single coroutine held in timerSoundsJob, so
 * starting a new countdown or calling stopCameraTimerSound cancels the one already running. Each
 * gift sound launches its own coroutine and plays at a level that calculateGiftVolume derives from
 * the music stream volume.
 */
package cool.blaster.app

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import androidx.core.content.getSystemService
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.reverse
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SoundPlay {
    private val soundPool =
        SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(AudioAttributes.Builder().build())
            .build()

    private val timerSound1 = soundPool.load(Application.context, R.raw.countdown_1, 1)
    private val timerSound2 = soundPool.load(Application.context, R.raw.countdown_2, 1)
    private val timerSound3 = soundPool.load(Application.context, R.raw.countdown_3, 1)

    private val giftOneCoinSoundId = soundPool.load(Application.context, R.raw.gift_one_coin, 1)
    private val giftSmallSoundId = soundPool.load(Application.context, R.raw.gift_small, 1)
    private val giftBigSoundId = soundPool.load(Application.context, R.raw.gift_big, 1)

    /**
     * Starts as an empty Job so that cancel has something to act on before any countdown has been
     * launched.
     */
    private var timerSoundsJob: Job = Job()

    /**
     * Returns the music stream volume as a fraction of its maximum, so 5 of 15 gives about 0.33,
     * and returns 0.5 when no AudioManager is obtained.
     */
    private fun getCurrentVolume(): Float {
        val audio = Application.context?.getSystemService<AudioManager>()

        audio?.let {
            val maxVolume = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()

            return currentVolume / maxVolume
        }

        return 0.5f
    }

    fun stopCameraTimerSound() {
        timerSoundsJob.cancel()
    }

    fun playCameraTimerSound(cameraTimer: StartRecordTimer) {
        // Cancelling first keeps two countdowns from overlapping when the timer is restarted.
        timerSoundsJob.cancel()

        // ThreeSeconds plays sounds 1, 2 and 3, while TenSeconds plays sound 1 seven times, sound
        // 2 twice and then sound 3, one sound per second.
        val sounds = when (cameraTimer) {
            is StartRecordTimer.ThreeSeconds -> listOf(timerSound1, timerSound2, timerSound3)
            is StartRecordTimer.TenSeconds -> listOf(
                timerSound1, timerSound1, timerSound1, timerSound1, timerSound1,
                timerSound1, timerSound1, timerSound2, timerSound2, timerSound3
            )
        }

        timerSoundsJob = GlobalScope.launch {
            sounds.forEachIndexed { index, sound ->
                soundPool.play(sound, 1f, 1f, 1, 0, 1f)
                // There is no wait after the last sound, so a three-sound countdown ends about 2
                // seconds after it starts.
                if (index != sounds.size - 1) delay(1000L)
            }
        }
    }

    fun playGiftOneCoin() {
        GlobalScope.launch {
            val volume = calculateGiftVolume()

            val stremId = soundPool.play(giftOneCoinSoundId, volume, volume, 1, 0, 1f)

            soundPool.setVolume(stremId, volume, volume)
        }
    }

    fun playGiftSmall() {
        GlobalScope.launch {
            val volume = calculateGiftVolume()

            val stremId = soundPool.play(giftSmallSoundId, volume, volume, 1, 0, 1f)

            soundPool.setVolume(stremId, volume, volume)
        }
    }

    fun playGiftBig() {
        GlobalScope.launch {
            val volume = calculateGiftVolume()

            val stremId = soundPool.play(giftBigSoundId, volume, volume, 1, 0, 1f)

            soundPool.setVolume(stremId, volume, volume)
        }
    }

    private fun calculateGiftVolume(): Float {
        // Adds 0.25 to what reverse returns for the current volume and caps the result at 1, so a
        // value of 0.9 gives 1.
        val volumeIncrement = reverse(getCurrentVolume())
        return min(1f, volumeIncrement + 0.25f)
    }

    // Calling this initializes the object, which loads the sounds.
    fun invoke() {}

}
