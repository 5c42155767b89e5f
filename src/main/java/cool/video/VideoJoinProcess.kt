/*
 * Joins several video files into one MP4 with the Transcoder library and passes the result to
 * `callback` as either a file or a throwable. An empty list yields an error, and a single file is
 * handed back unchanged without transcoding. Two or more files are transcoded in array order into
 * a fresh output file at 30 fps, with a bitrate from `VideoProcess.bitrate`. Progress is posted to
 * `NotificationCenter` while the transcode runs.
 */
package cool.video

import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.resize.PassThroughResizer

import cool.blaster.R
import cool.blaster.app.NotificationCenter
import cool.blaster.util.getString
import cool.blaster.util.sendThrowable

import java.io.File

class VideoJoinProcess(
    private val videos: Array<File>,
    private val width: Int,
    private val height: Int,
    private val callback: (File?, Throwable?) -> Unit,
    private val processId: String? = null,
) {

    /**
     * Being lazy, the output path is only created when there are two or more inputs.
     */
    private val outputFile by lazy { VideoProcess.createOutputFile(processId) }

    fun start() {
        when {
            videos.isEmpty() -> callback(null, Throwable("No files for merging"))
            // The caller receives the original input file itself.
            videos.size == 1 -> callback(videos[0], null)
            else -> {
                // The merged file is marked for deletion when the JVM exits normally.
                outputFile.deleteOnExit()
                byTransCoder()
            }
        }
    }

    private fun byTransCoder() {
        // For example, 1280x720 at 30 fps gives 0.228 × 921600 × 30, about 6.3 million bits per
        // second.
        val videoFps = 30
        with(Transcoder.into(outputFile.absolutePath)) {
            setVideoTrackStrategy(DefaultVideoStrategy.Builder().apply {
                bitRate(VideoProcess.bitrate(width, height, videoFps))
                frameRate(videoFps)
                // The pass-through resizer keeps the source frame size, so `width` and `height`
                // affect only the bitrate.
                addResizer(PassThroughResizer())
            }.build())

            videos.forEach { v ->
                addDataSource(v.absolutePath)
            }

            setListener(object : TranscoderListener {
                override fun onTranscodeProgress(progress: Double) {
                    NotificationCenter.postNotificationUI(NotificationCenter.setSplashProgress, progress)
                }

                override fun onTranscodeCompleted(successCode: Int) {
                    callback(outputFile, null)
                }

                // On cancellation, `callback` is never invoked.
                override fun onTranscodeCanceled() {}
                override fun onTranscodeFailed(exception: Throwable) {
                    sendThrowable(exception)
                    // The original exception goes to `sendThrowable`, while the caller only gets a
                    // localized generic message.
                    callback(null, Throwable(getString(R.string.toast_video_error)))
                }
            })
            transcode()
        }
    }
}
