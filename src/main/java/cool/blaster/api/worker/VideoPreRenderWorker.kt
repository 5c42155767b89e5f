/*
 * Builds and runs a single FFmpeg command as a WorkManager job that re-encodes an input video,
 * optionally overlaying slideshow images on a repeating timed schedule and downscaling large
 * videos. The companion builds the request by packing paths, sizes and the slideshow JSON into
 * input Data. doWork unpacks that into the lateinit fields and builds a VideoInfo, then the
 * private processVideo assembles the arguments, with overlayStickers writing the filter graph.
 * processVideo then runs FFmpeg, logs the outcome and, when no card id was given, copies the
 * result to the gallery. Those fields must be filled in doWork before processVideo or
 * overlayStickers read them.
 */
package cool.blaster.api.worker

import android.content.Context
import android.net.Uri
import android.util.Size
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import cool.blaster.api.API
import cool.blaster.api.data.Slideshow
import cool.blaster.app.NotificationCenter
import cool.blaster.app.ShareController
import cool.blaster.data.DataModule
import cool.blaster.util.Anal
import cool.blaster.util.existFix
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.sendThrowable
import cool.blaster.util.toJson
import cool.blaster.util.ts
import cool.camera.Blaster
import cool.video.VideoInfo
import java.io.File

class VideoPreRenderWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val images = arrayListOf<String>()
    private val stickers = arrayListOf<String>()

    /**
     * Used as a fallback only when no slideshow is supplied; otherwise it is replaced by the
     * slideshow's count for the number of images.
     */
    private var slideshowRepeatCount = 3

    private lateinit var folder: File
    private lateinit var inputVideo: File
    private lateinit var videoInfo: VideoInfo
    private lateinit var processId: String

    /**
     * Set in doWork with Size.parseSize, so the input string must look like "1080x1920" or
     * "1080*1920", or parsing throws.
     */
    lateinit var surfaceSize: Size

    private var slideShow: Slideshow? = null

    companion object {
        /**
         * The request is tagged with both the process id and "video_preparing", so callers can
         * observe or cancel it by either tag.
         */
        fun processVideo(
            inputVideoPath: String,
            processId: String,
            surfaceSize: String,
            slideshow: Slideshow? = null,
            images: ArrayList<String>? = null
        ): OneTimeWorkRequest {
            val inputData = Data.Builder()
            inputData.putString("input_video", inputVideoPath)
            inputData.putString("process_id", processId)
            inputData.putString("surface_size", surfaceSize)
            if (slideshow != null) {
                inputData.putString("slideshow", toJson(slideshow))
            }
            if (images != null) {
                inputData.putStringArray("images", images.toTypedArray())
            }
            val request = OneTimeWorkRequest.Builder(VideoPreRenderWorker::class.java)
                .setInputData(inputData.build())
                .addTag(processId)
                .addTag("video_preparing")
                .build()
            return request
        }
    }

    override fun doWork(): Result {
        // A missing process id or input path throws here rather than returning Result.failure().
        processId = inputData.getString("process_id")!!
        folder = Blaster.getPrivateFolder(processId)

        inputVideo = File(inputData.getString("input_video")!!)
        surfaceSize = Size.parseSize(inputData.getString("surface_size"))

        inputData.getStringArray("stickers")?.let { stickers.addAll(it) }
        // Images must be read before the slideshow block, because the repeat count is computed
        // from images.size.
        inputData.getStringArray("images")?.let { images.addAll(it) }
        // A JSON string that parses to null ends the work with an IllegalStateException from
        // error().
        inputData.getString("slideshow")?.let {
            slideShow = DataModule.jsonSerializer.fromJson(it, Slideshow::class.java)
                ?: error("Error parse json: $it")
            slideshowRepeatCount = slideShow!!.getRepeatCount(images.size)
        }

        // With a slideshow, no probing is done: duration is frameDuration times the image count,
        // e.g. 2 * 4 = 8, and the size comes from the slideshow. Without one, an unreadable file
        // fails the work.
        slideShow?.let {
            videoInfo = VideoInfo(
                Uri.parse(inputVideo.absolutePath),
                (it.frameDuration * images.size).toLong(),
                Size(it.width, it.height),
                "video/mp4",
                0,
                true,
                true
            )
        } ?: run {
            videoInfo = VideoInfo.get(inputVideo) ?: return Result.failure()
        }

        return processVideo(inputVideo)
    }

    private fun processVideo(fileInputVideo: File): Result {
        val slideShow = slideShow
        if (slideShow != null) {
            // The template is fetched only when its cached file is absent, and a failed or skipped
            // download fails the work.
            if (!slideShow.cachedFile.existFix() && !downloadSlideshow()) {
                return Result.failure()
            }
        }

        val preparedVideo = File(folder, "prepared_video.mp4")
        var loadStartTime = 0L
        val args = arrayListOf<String>()

        // The video is input 0 and each image follows as inputs 1..n, matching the [1]..[n] labels
        // built in overlayStickers.
        args.add("-i")
        args.add(fileInputVideo.absolutePath)
        for (i in images) {
            args.add("-i")
            args.add(i)
        }

        val builder = StringBuilder()
        val numInputs = images.size
        overlayStickers(builder, numInputs)

        // The graph is empty, and so left out, unless there are images or the video exceeds
        // 720x1280.
        if (builder.isNotEmpty()) {
            args.add("-filter_complex")
            args.add("$builder")
        }

        // Slideshow renders set only the preset, leaving the codec and rate settings to FFmpeg
        // defaults.
        if (slideShow == null) {
            addDefaultArgs(args)
        } else {
            args.add("-preset")
            args.add("ultrafast")
        }

        if (slideShow != null && numInputs > 0) {
            args.add("-t")
            // The length in seconds is frameDuration * repeats * images. For example, 2 * 3 * 3
            // gives "18".
            args.add("${slideShow.frameDuration * slideshowRepeatCount * images.size}")
        }

        args.add(preparedVideo.absolutePath)

        val command = args.toTypedArray()

        logd(msg = "ffmpeg command: $args")

        loadStartTime = ts()
        val result = FFmpeg.execute(command)
        // A return code of 0 means the FFmpeg run succeeded.
        if (result == 0) {
            logEvent(
                "ffmpeg_music",
                Anal.buildFFMPEGParams(
                    videoInfo,
                    preparedVideo.length(),
                    ts() - loadStartTime,
                    true
                )
            )

            if (slideShow != null) {
                logEvent(
                    "ffmpeg_slideshow",
                    mapOf("image_count" to images.size, "slideshow_id" to slideShow.id)
                )
            }

            // A card id of -1 means none was supplied, and only then is the file exported.
            // ShareController is called even if the copy threw.
            val cardID = inputData.getLong("card_id", -1)
            if (cardID == -1L) {
                val galleryFile = Blaster.generateVideoPath()
                try {
                    preparedVideo.copyTo(galleryFile)
                } catch (e: Throwable) {
                    sendThrowable(e, 0)
                    loge(msg = "error_copy_file")
                }
                ShareController.toGallery(galleryFile, true)
            }

            return Result.success(
                workDataOf(
                    "card_id" to cardID,
                    "slideshow_id_key" to (slideShow?.id ?: -1L)
                )
            )
        }

        // The failure event logs the input file's size, because no prepared output can be assumed
        // to exist.
        val output = Config.getLastCommandOutput()
        logEvent(
            "ffmpeg_music",
            Anal.buildFFMPEGParams(videoInfo, fileInputVideo.length(), ts() - loadStartTime, false)
        )
        sendThrowable(Throwable(output))
        return Result.failure()
    }

    /**
     * Returns true only when this call completed a download. It returns false when the file
     * already exists, when a request for the same URL is already running, or when the download
     * fails.
     */
    private fun downloadSlideshow(): Boolean {
        val videoTemplateFile =
            File(VideoRenderWorker.videoTemplatesCacheFolder, slideShow!!.templateSourcePath)
        val check = videoTemplateFile.existFix()
        val isActive = API.isMediaRequestExecuting(slideShow!!.sourceUrl)
        if (!check && !isActive) {
            logd(
                "RenderSlideShowWorker",
                "Starting slideshow template download ${slideShow!!.templateSourcePath}"
            )
            val result = API.download(slideShow!!.sourceUrl, videoTemplateFile)
            if (result) {
                logd(
                    "RenderSlideShowWorker",
                    "Slideshow template ${slideShow!!.templateSourcePath} has been downloaded"
                )
                NotificationCenter.postNotificationUI(
                    NotificationCenter.slideshowTemplateDownloaded,
                    slideShow!!.sourceUrl
                )
                return true
            }
        } else {
            loge(
                "RenderSlideShowWorker",
                "Can't download slideshow template ${slideShow!!.templateSourcePath}." + " File exist: $check; Request is active: $isActive"
            )
        }
        return false
    }

    /**
     * Example with a 1080x1920 surface and a 1440x2560 video: maxCompareSize = min(1080, 1440,
     * 720) * 1920 / 1080 = 1280, so targetHeight = 1280. Then targetWidth = 0.5625 * 1280 * (2560
     * / 1440) = 1280, and the scale uses h='1280.0'.
     */
    private fun overlayStickers(builder: StringBuilder, numStickers: Int) {
        val sw = surfaceSize.width.toFloat()
        val sh = surfaceSize.height.toFloat()
        val vh = videoInfo.height.toFloat()
        val vw = videoInfo.width.toFloat()
        val maxSize = maxOf(vh, vw)
        val minSize = minOf(vh, vw)
        val maxCompareSize = minOf(sw, vw, 720f)
            .times(sh)
            .div(sw)

        val targetHeight = minOf(minOf(sh, vh), maxCompareSize)

        val targetWidth = sw / sh * targetHeight * (maxSize / minSize)

        val scaleFactor = maxOf(sw / vw, sh / vh)

        if (numStickers > 0) {
            // Each image input is resized to the slideshow frame box and labelled
            // sticker1..stickerN for the overlays below.
            for (inputIndex in 1..numStickers) {
                builder.append(
                    "[$inputIndex]scale=${slideShow!!.frameBox.width}:${slideShow!!.frameBox.height}" +
                            "[sticker$inputIndex];"
                )
            }
        }
        // The video stream is the first input of the chain whenever overlays or downscaling
        // follow.
        if (numStickers > 0 || (vw > 720 && vh > 1280)) {
            builder.append("[0]")
        }
        // === Overlays ==
        if (numStickers > 0) {
            for (inputIndex in 0 until numStickers) {
                val outputLabel = "overlay${inputIndex + 1}"
                builder.append(
                    "[sticker${inputIndex + 1}]" +
                            "overlay=${slideShow!!.frameBox.x}:" +
                            "${slideShow!!.frameBox.y}:enable="
                )
                // Image k is shown at frameDuration * (k + i * n) for each repeat i. With
                // frameDuration 2, three images and two repeats, the second image gets
                // between(t\,2\,4)+between(t\,8\,10). The commas are escaped because a bare comma
                // separates filters.
                for (i in 0 until slideshowRepeatCount) {
                    val startTime = slideShow!!.frameDuration * (inputIndex + i * numStickers)
                    if (i > 0) {
                        builder.append("+")
                    }
                    builder.append("between(t\\,$startTime\\,${startTime + slideShow!!.frameDuration})")
                }
                // An intermediate label is emitted between overlays. After the last overlay it is
                // omitted when there are no stickers, so that overlay's output is the final output
                // or feeds directly into the scale.
                if (stickers.isNotEmpty() || numStickers - 1 != inputIndex) {
                    builder.append("[$outputLabel];[$outputLabel]")
                }
            }
        }
        if (vw > 720 && vh > 1280) {
            // After a label such as "[0]" the scale attaches directly; otherwise a comma chains it
            // onto the preceding overlay filter.
            if (!builder.endsWith("]")) {
                builder.append(",")
            }
            if (vw == vh) {
                // A width of -2 keeps the aspect ratio while rounding the width to an even number,
                // which libx264 requires.
                builder.append("scale=w='-2':h='${targetHeight}'")
            } else {
                builder.append("scale=w='-2':h='${targetWidth}'")
            }
        }
    }

    /**
     * Standard x264 settings: faststart moves the index to the file start, maxrate/bufsize cap the
     * bitrate at 4000k, CRF 24 sets quality, and -map_metadata -1 drops the input's metadata.
     */
    private fun addDefaultArgs(args: ArrayList<String>) {
        args.add("-movflags")
        args.add("+faststart")
        args.add("-c:v")
        args.add("libx264")
        args.add("-strict")
        args.add("-2")
        args.add("-psy")
        args.add("1")
        args.add("-psy-rd")
        args.add("1.00:0.00")
        args.add("-chromaoffset")
        args.add("-2")
        args.add("-maxrate")
        args.add("4000k")
        args.add("-bufsize")
        args.add("8000k")
        args.add("-crf")
        args.add("24")
        args.add("-preset")
        args.add("ultrafast")
        args.add("-map_metadata")
        args.add("-1")
    }
}
