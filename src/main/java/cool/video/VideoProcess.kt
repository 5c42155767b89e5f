/*
 * Base class for a background job on one video file. `start` submits the subclass's
 * `startInternal` to a shared cached thread pool, and the subclass uses the lazily computed
 * `videoInfo` and `outputFile`.
 */
package cool.video

import cool.camera.Blaster

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class VideoProcess(private val videoFile: File, private val processId: String? = null) {

    companion object {
        val thread: ExecutorService = Executors.newCachedThreadPool()

        fun createOutputFile(processId: String? = null): File {
            // A null or blank id gives a name of the form "video<nanoTime>.mp4".
            val fileNamePostfix = if (processId.isNullOrBlank()) System.nanoTime()
            else processId
            return File(Blaster.getPrivateFolder(processId), "video$fileNamePostfix.mp4")
        }

        fun bitrate(width: Int, height: Int, frameRate: Int): Long = (0.228f * width * height * frameRate).toLong()
    }

    /**
     * The first access runs `VideoInfo.get`, which may sleep and retry, so it should be read from
     * `startInternal`.
     */
    val videoInfo: VideoInfo? by lazy { VideoInfo.get(videoFile) }
    val outputFile: File by lazy { createOutputFile(processId) }

    fun start() { thread.submit(Runnable { startInternal() }) }

    abstract fun startInternal()
}
