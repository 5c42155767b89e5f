/*
 * Forwards each FFmpeg log message's text to logcat at debug level under one tag.
 */
package cool.blaster.app

import android.util.Log
import com.arthenica.mobileffmpeg.LogCallback
import com.arthenica.mobileffmpeg.LogMessage

object FfmpegLogCallback : LogCallback {
    override fun apply(message: LogMessage) {
        Log.d("FFMPEG", message.text)
    }
}
