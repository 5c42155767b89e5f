/*
 * Shrinks a video file to a width bound with the otaliastudios Transcoder and reports the result
 * through a callback that gets either an output file or a Throwable. startInternal reads the
 * source metadata held by the VideoProcess base. It returns the original file when that file is
 * already an MP4 no wider than sizeTo, and otherwise picks a target size for resizeByTransCoder.
 * That method builds the video and audio strategies, writes to the base class's outputFile, and
 * logs success or failure with the elapsed transcoding time.
 */
package cool.video

import android.util.Size
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.TranscoderOptions
import com.otaliastudios.transcoder.sink.DefaultDataSink
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.resize.AtMostResizer
import cool.blaster.util.logEvent
import cool.blaster.util.sendThrowable
import cool.camera.Blaster
import java.io.File
import java.util.concurrent.TimeUnit

class VideoResizeProcess(
    /** the [file] to resize */
    private val file: File,
    private val sizeTo: Int = 720,
    private val callback: (File?, Throwable?) -> Unit,
    resizeProcessId: String
) : VideoProcess(file, resizeProcessId) {

    /**
     * Set from System.nanoTime just before transcoding starts; each listener outcome subtracts it
     * and converts the difference to milliseconds for the logged duration.
     */
    private var startTime: Long = 0L

    override fun startInternal() {
        val videoInfo = this.videoInfo

        if (videoInfo == null) {
            callback(null, Throwable("video file is bad"))
            return
        }

        // Only an MP4 that is already no wider than sizeTo is returned unchanged; a narrow file in
        // any other container still goes through the transcoder below.
        if(sizeTo >= videoInfo.width && videoInfo.isMp4()){
            callback(file, null)
            return
        }
        val resize = Blaster.resize(videoInfo.size, sizeTo, true)
        val resize2 = videoInfo.size
        // A landscape result is doubled when sizeTo exceeds either of its sides, e.g. 640x360 with
        // sizeTo 720 becomes 1280x720; portrait or square results pass through as they are.
        val resize3 = if ((resize.width > resize.height) && (sizeTo > resize.width || sizeTo > resize.height)) {
            Size(resize.width * 2, resize.height * 2)
        } else {
            resize
        }
        // Reaching here with sizeTo at least the source width means a non-MP4 file, so the source
        // size is kept and the transcoder later gets no resizer, only a re-encode.
        val resize4 = if(sizeTo >= videoInfo.width) resize2 else resize3

        // A size goes to the transcoder only if it is smaller than the source in width or height;
        // otherwise null means no resizer and no bitrate are set.
        resizeByTransCoder(size = if (videoInfo.width > resize4.width || videoInfo.height > resize4.height) resize4 else null)
    }

    private fun resizeByTransCoder(size: Size?) {
        val builder = DefaultVideoStrategy.Builder()
        // Requests a key frame every two seconds in the output video.
        builder.keyFrameInterval(2F)
        if (size != null) {
            builder.addResizer(
                AtMostResizer(
                    size.width,
                    size.height
                )
            )
            // The bitrate is only set together with a resizer, so an unresized transcode keeps the
            // strategy's default bitrate.
            builder.bitRate(bitrate(size.width, size.height, 30))
        }

        val builder2 = DefaultAudioStrategy.Builder()

        // Audio is re-encoded at 30000 bits per second, whatever the source rate.
        builder2.bitRate(30000L)
        val builder3: TranscoderOptions.Builder = Transcoder.into(
            DefaultDataSink(
                outputFile.absolutePath
            )
        )
        builder3.addDataSource(file.absolutePath)
        builder3.setListener(object : TranscoderListener {
            override fun onTranscodeFailed(exception: Throwable) {
                sendThrowable(exception)
                // deleteOnExit removes the partial output only when the JVM exits, not right away.
                outputFile.deleteOnExit()
                callback(null, exception)
                logEvent(
                    name = "transcoder_resize",
                    map = mapOf(
                        "transcoder_successful" to false,
                        "duration_process" to TimeUnit.MILLISECONDS.convert(
                            System.nanoTime() - startTime,
                            TimeUnit.NANOSECONDS,
                        )
                    )
                )
            }

            override fun onTranscodeCompleted(successCode: Int) {
                // Any completion code other than SUCCESS_TRANSCODED is passed to the callback as
                // an error, and the output file is not delivered in that case.
                if (successCode == Transcoder.SUCCESS_TRANSCODED) {
                    callback.invoke(outputFile, null)
                    logEvent(
                        name = "transcoder_resize",
                        map = mapOf(
                            "transcoder_successful" to true,
                            "duration_process" to TimeUnit.MILLISECONDS.convert(
                                System.nanoTime() - startTime,
                                TimeUnit.NANOSECONDS,
                            )
                        )
                    )
                } else {
                    outputFile.deleteOnExit()
                    callback.invoke(null, Throwable("Error resize video"))
                    logEvent(
                        name = "transcoder_resize",
                        map = mapOf(
                            "transcoder_successful" to false,
                            "duration_process" to TimeUnit.MILLISECONDS.convert(
                                System.nanoTime() - startTime,
                                TimeUnit.NANOSECONDS,
                            )
                        )
                    )
                }
            }

            override fun onTranscodeProgress(progress: Double) {
            }

            override fun onTranscodeCanceled() {
            }
        })
        builder3.setVideoTrackStrategy(builder.build())
        builder3.setAudioTrackStrategy(builder2.build())
        // Timing starts here, after all setup, so the logged durations cover only the transcoding
        // itself.
        startTime = System.nanoTime()
        builder3.transcode()
    }
}
