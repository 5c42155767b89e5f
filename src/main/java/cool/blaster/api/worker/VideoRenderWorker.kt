/*
 * Renders a recorded video into a final MP4 by building one FFmpeg command, optionally laying
 * slideshow images, timed stickers and a music track over it, and runs it as a WorkManager job.
 * The companion's processVideo packs the parameters into the worker's input Data, and doWork
 * unpacks them into the instance fields, fetches the music file if needed and probes the input
 * before calling the private processVideo. The FFmpeg inputs are added in a fixed order: video at
 * index 0, then images, then stickers, then music. The filter builders compute stream indices from
 * that order, so the two must change together. The companion also prepares slideshow images in a
 * cache folder (resize, enlarge, crop) and downloads slideshow templates, announcing results
 * through NotificationCenter.
 */
package cool.blaster.api.worker

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.util.Size
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.facebook.spectrum.EncodedImageSink
import com.facebook.spectrum.EncodedImageSource
import com.facebook.spectrum.image.EncodedImageFormat
import com.facebook.spectrum.image.ImageSize
import com.facebook.spectrum.options.TranscodeOptions
import com.facebook.spectrum.requirements.EncodeRequirement
import com.facebook.spectrum.requirements.ResizeRequirement
import cool.blaster.api.API
import cool.blaster.api.data.Music
import cool.blaster.api.data.Slideshow
import cool.blaster.app.Application
import cool.blaster.app.CreateCardController
import cool.blaster.app.MediaController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.ShareController
import cool.blaster.data.DataModule
import cool.blaster.util.Anal
import cool.blaster.util.existFix
import cool.blaster.util.getBitmap
import cool.blaster.util.getImageSize
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.nameById
import cool.blaster.util.openInputStream
import cool.blaster.util.recycleFix
import cool.blaster.util.sendThrowable
import cool.blaster.util.toFile
import cool.blaster.util.toJson
import cool.blaster.util.ts
import cool.camera.Blaster
import cool.video.VideoInfo
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideoRenderWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Payload of the imagePrepared notification; fileName is the same cache key used for the
     * resize_, big_ and crop_ files, so listeners can match the result to its source image.
     */
    class PreparedImage(val uri: Uri, val fileName: String)

    companion object {

        /**
         * Created lazily on first access, so Application.context must already be set by then or
         * the !! throws.
         */
        val cacheFolder by lazy { File(Application.context!!.cacheDir, "slideshow").apply { mkdirs() } }

        /**
         * Each preparation stage writes a prefixed file here, and an existing file short-circuits
         * that stage, so repeated calls for the same image and slideshow reuse earlier work.
         */
        val imageCacheFolder by lazy { File(cacheFolder, "images").apply { mkdirs() } }
        val videoTemplatesCacheFolder by lazy { File(cacheFolder, "video_templates").apply { mkdirs() } }

        const val INPUT_VIDEO_KEY = "input_video"
        const val PROCESS_ID_KEY = "process_id"
        const val CREATED_FROM_TAB_KEY = "created_from_tab"
        const val SURFACE_SIZE_KEY = "surface_size"
        const val VIDEO_SIZE_KEY = "video_size"
        const val IS_WIDTH_BASED_KEY = "is_width_based"
        const val STICKERS_KEY = "stickers"
        const val MUSIC_VOLUME_KEY = "music_volume"
        const val VIDEO_VOLUME_KEY = "video_volume"
        const val SLIDE_SHOW_KEY = "slideshow"
        const val IMAGES_KEY = "images"

        /**
         * Every key written here is read back in doWork. Null stickers, images or slideshow are
         * left out entirely, so the worker sees null and keeps its lists empty and slideShow null.
         * The size strings are later parsed with Size.parseSize, so they must look like
         * "720x1280".
         */
        fun processVideo(
                inputVideoPath: String,
                processId: String,
                createdFromTab: Int,
                surfaceSize: String,
                videoSize: String,
                isWidthBased: Boolean,
                stickers: ArrayList<String>? = null,
                musicVolume: Float = 1f,
                videoVolume: Float = 1f,
                slideshow: Slideshow? = null,
                images: ArrayList<String>? = null,
                cardId: Long
        ): OneTimeWorkRequest {
            val data = Data.Builder()
                    .putString(INPUT_VIDEO_KEY, inputVideoPath)
                    .putString(PROCESS_ID_KEY, processId)
                    .putInt(CREATED_FROM_TAB_KEY, createdFromTab)
                    .putString(SURFACE_SIZE_KEY, surfaceSize)
                    .putString(VIDEO_SIZE_KEY, videoSize)
                    .putBoolean(IS_WIDTH_BASED_KEY, isWidthBased)
                    .apply {
                        if (stickers != null) {
                            putStringArray(STICKERS_KEY, stickers.toTypedArray())
                        }
                    }
                    .putFloat(MUSIC_VOLUME_KEY, musicVolume)
                    .putFloat(VIDEO_VOLUME_KEY, videoVolume)
                    .apply {
                        if (slideshow != null) {
                            putString(SLIDE_SHOW_KEY, toJson(slideshow))
                        }
                    }
                    .apply {
                        if (images != null) {
                            putStringArray(IMAGES_KEY, images.toTypedArray())
                        }
                    }
                    .putLong("card_id", cardId)
                    .build()
            // The processId tag lets callers find this render's work, next to the shared
            // "video_render" tag; backoff is exponential starting at 10 000 ms.
            return OneTimeWorkRequest.Builder(VideoRenderWorker::class.java)
                    .setInputData(data)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000, TimeUnit.MILLISECONDS)
                    .addTag(processId).addTag("video_render")
                    .build()
        }

        /**
         * Returns the cached resize_ file when present; otherwise Spectrum transcodes to JPEG at
         * quality 90, scaled so both sides are at least the requested size. If that fails, the
         * partial file is removed and the original URI is used instead. Either result then passes
         * through toBigImage.
         */
        private fun resize(uri: Uri, fileName: String, size: ImageSize): Uri? {
            val destination = File(imageCacheFolder, "resize_$fileName")
            if (destination.existFix()) {
                return Uri.fromFile(destination)
            }
            // Registers the file for deletion when the VM exits normally; until then it stays as
            // the cache hit checked above.
            destination.deleteOnExit()
            val targetFile = try {
                val result = MediaController.spectrum.transcode(
                        EncodedImageSource.from(uri.openInputStream()),
                        EncodedImageSink.from(destination),
                        TranscodeOptions.Builder(EncodeRequirement(EncodedImageFormat.JPEG, 90)).apply {
                            rotate(0, false, false, true)
                            resize(ResizeRequirement.Mode.EXACT_OR_LARGER, size)
                        }.build(),
                        this
                )
                if (result.isSuccessful) destination else null
            } catch (e: Throwable) {
                sendThrowable(e)
                destination.delete()
                null
            }
            // A null targetFile means the transcode failed or threw, so the source file continues
            // to the enlarging step.
            val newUri = Uri.fromFile(targetFile ?: uri.toFile())
            return toBigImage(newUri, fileName, size)
        }

        /**
         * Enlarges an image that is not strictly larger than the target in both dimensions,
         * doubling it with unfiltered scaling and saving it as big_. Example: target 1080x1080 and
         * an image of 1080x1081 fails the width test, so it becomes 2160x2162. The recursive call
         * then finds big_ already present and returns it at once, so one call doubles at most
         * once.
         */
        private fun toBigImage(uri: Uri, fileName: String, size: ImageSize): Uri {
            val newFile = File(imageCacheFolder, "big_$fileName")
            if (newFile.existFix()) {
                return Uri.fromFile(newFile)
            }
            // If the size or bitmap can't be read, the input URI is returned unchanged rather than
            // failing.
            val imageSize = uri.getImageSize() ?: return uri
            if (size.width < imageSize.width && size.height < imageSize.height) {
                return uri
            }
            val bitmap = uri.getBitmap() ?: return uri
            val bigImageSize = ImageSize(imageSize.width * 2, imageSize.height * 2)
            val newBitmap = Bitmap.createScaledBitmap(bitmap, bigImageSize.width, bigImageSize.height, false)
            newBitmap.toFile(newFile)
            newBitmap.recycleFix()
            bitmap.recycleFix()
            return toBigImage(Uri.fromFile(newFile), fileName, size)
        }

        /**
         * ThumbnailUtils.extractThumbnail scales and centre-crops to exactly the given size.
         * Returns null only when the bitmap can't be decoded; a cached crop_ file is returned
         * without decoding.
         */
        private fun crop(uri: Uri, fileName: String, size: ImageSize): File? {
            val file = File(imageCacheFolder, "crop_$fileName")
            if (file.existFix()) {
                return file
            }
            val bitmap = uri.getBitmap() ?: return null
            val croppedBitmap = ThumbnailUtils.extractThumbnail(bitmap, size.width, size.height)
            croppedBitmap.toFile(file)
            bitmap.recycleFix()
            croppedBitmap.recycleFix()
            return file
        }

        /**
         * Chains resize and crop, both to the frame box size; a failed stage falls back to the
         * previous stage's URI, so a usable URI is always returned.
         */
        private fun prepareImage(uri: Uri, slideshow: Slideshow): Uri {
            val fileName = uri.nameById(slideshow.id)

            val resizedUri = resize(uri, fileName, ImageSize(slideshow.frameBox.width, slideshow.frameBox.height))
                    ?: return uri
            val cropFile = crop(resizedUri, fileName, ImageSize(slideshow.frameBox.width, slideshow.frameBox.height))
                    ?: return resizedUri

            return Uri.fromFile(cropFile)
        }

        /**
         * Work happens on Blaster's background runner. The notification is posted through
         * postNotificationUI, and fileName is computed the same way as inside prepareImage.
         */
        fun prepareImageBackground(uri: Uri, slideShow: Slideshow) {
            Blaster.runInBackground {
                val fileName = uri.nameById(slideShow.id)
                val readyUri = prepareImage(uri, slideShow)
                // imagePrepared: prepared image is ready
                NotificationCenter.postNotificationUI(NotificationCenter.imagePrepared, PreparedImage(readyUri, fileName))
            }
        }

        fun clearCache() {
            cacheFolder.deleteOnExit()
        }

        /**
         * Runs on the IO dispatcher in GlobalScope, detached from any caller lifecycle. The
         * download is skipped when the template file already exists or a request for the same URL
         * is in flight. On success the source URL is posted; a failed download posts nothing.
         */
        fun downloadSlideshowVideo(slideShow: Slideshow) {
            GlobalScope.launch(Dispatchers.IO) {
                val templateFile = File(videoTemplatesCacheFolder, slideShow.templateSourcePath)
                val existTemplate = templateFile.existFix()
                val isRequestExecuting = API.isMediaRequestExecuting(slideShow.sourceUrl)
                if (!existTemplate && !isRequestExecuting) {
                    logd("RenderSlideShowWorker", "Starting slideshow template download ${slideShow.templateSourcePath}")
                    if (API.download(slideShow.sourceUrl, templateFile)) {
                        logd("RenderSlideShowWorker", "Slideshow template ${slideShow.templateSourcePath} has been downloaded")
                        // slideshowTemplateDownloaded: slideshow template is downloaded
                        NotificationCenter.postNotificationUI(NotificationCenter.slideshowTemplateDownloaded, slideShow.sourceUrl)
                    }
                } else {
                    loge("RenderSlideShowWorker", "Can't download slideshow template ${slideShow.templateSourcePath}. File exist: $existTemplate; Request is active: $isRequestExecuting")
                }
            }
        }
    }


    /**
     * All instance state below is filled by doWork before processVideo runs; the lateinit fields
     * throw if read earlier.
     */
    private var isWidthBased = false

    private lateinit var folder: File
    private lateinit var processId: String

    private var createdFromTab: Int = 1

    private lateinit var inputVideo: File
    var music: Music? = null

    lateinit var videoSize: Size
    lateinit var surfaceSize: Size

    private val stickers = ArrayList<String>()
    private val images = ArrayList<String>()
    var videoVolume = 1f
    var musicVolume = 0f

    private var slideShow: Slideshow? = null
    private var videoInfo: VideoInfo? = null
    /**
     * Stays 3 only when there is no slideshow; otherwise it is replaced by getRepeatCount for the
     * image count.
     */
    private var slideshowRepeatCount: Int = 3

    override fun doWork(): Result {
        // A missing process id throws here and fails the work; it also names the private output
        // folder.
        processId = inputData.getString(PROCESS_ID_KEY)!!

        folder = Blaster.getPrivateFolder(processId)

        inputVideo = File(inputData.getString(INPUT_VIDEO_KEY))
        videoSize = Size.parseSize(inputData.getString(VIDEO_SIZE_KEY))
        surfaceSize = Size.parseSize(inputData.getString(SURFACE_SIZE_KEY))
        isWidthBased = inputData.getBoolean(IS_WIDTH_BASED_KEY, false)

        // Missing keys fall back to the field initialisers, so music volume defaults to 0 and
        // video volume to 1.
        createdFromTab = inputData.getInt(CREATED_FROM_TAB_KEY, createdFromTab)

        musicVolume = inputData.getFloat(MUSIC_VOLUME_KEY, musicVolume)
        videoVolume = inputData.getFloat(VIDEO_VOLUME_KEY, videoVolume)

        val stickersArray = inputData.getStringArray(STICKERS_KEY)
        if (stickersArray != null) {
            stickers.addAll(stickersArray)
        }
        val imagesArray = inputData.getStringArray(IMAGES_KEY)
        if (imagesArray != null) {
            images.addAll(imagesArray)
        }

        val slideshowString = inputData.getString(SLIDE_SHOW_KEY)
        if (slideshowString != null) {
            // A string that can't be parsed throws through error(), which fails the work.
            slideShow = DataModule.jsonSerializer.fromJson(slideshowString, Slideshow::class.java) ?: error("Error parse json: $slideshowString")
            slideshowRepeatCount = slideShow!!.getRepeatCount(images.size)
        }

        // Music is read at run time from the tab state, not from the input data.
        music = CreateCardController.getVideoTabState(createdFromTab).music

        // A download is attempted only when music is audible and not yet cached; a failed download
        // fails the work before FFmpeg is run.
        if (music != null && musicVolume > 0f && !music!!.cachedFile.existFix() && !API.download(music!!.url, music!!.cachedFile)) {
            return Result.failure()
        }

        // The probe supplies hasAudio and duration, which select the audio mapping and the filter
        // branch.
        videoInfo = VideoInfo.get(inputVideo)

        return processVideo(inputVideo)
    }

    /**
     * Input indices follow the order below. Example: 2 images, 1 sticker and music give video 0,
     * images 1 and 2, sticker 3 and music 4.
     */
    private fun processVideo(inputVideo: File): Result {
        val outputVideo = File(folder, "final_video.mp4")

        val videoDuration: Long

        val commands = ArrayList<String>()

        //Inputs
        commands.addAll(listOf("-i", inputVideo.absolutePath))
        for (image in images) {
            commands.addAll(listOf("-i", image))
        }
        for (i in stickers.indices) {
            commands.addAll(listOf("-i", stickers[i]))
        }
        // Music is always the last input, matching musicIndex in addMusicArgs.
        if (music != null && musicVolume > 0f) {
            commands.addAll(listOf("-i", music!!.cachedFile.absolutePath))
        }
        //Filter
        val filterBuilder = StringBuilder()
        filterBuilder.overlayStickers(stickers.size, images.size)
        filterBuilder.addMusicArgs(stickers.size, images.size)
        if (filterBuilder.isNotEmpty()) {
            commands.addAll(listOf("-filter_complex", filterBuilder.toString()))
        }
        // Options
        if (music != null && musicVolume > 0f) commands.addAll(listOf("-map", "[vout]"))

        // Without input audio, output is capped at the probed video duration in milliseconds, so
        // the music input can't lengthen the result; otherwise the mixed [aout] stream is mapped
        // as stereo.
        if (music != null && musicVolume > 0f) {
            if (videoInfo?.hasAudio == false) {
                videoDuration = videoInfo!!.duration
                commands.addAll(listOf("-t", "${videoDuration}ms"))
            } else {
                commands.addAll(listOf("-map", "[aout]", "-ac", "2"))
            }
        } else if(videoInfo?.hasAudio == true && videoVolume == 0f) {
            commands.add("-an")
        }

        // Encoding options
        if (slideShow == null) {
            addDefaultArgs(commands)
        } else {
            addSlideshowArgs(commands)
        }

        commands.add(outputVideo.absolutePath)

        val cmd = commands.toTypedArray()
        logd(message = "ffmpeg command: $commands")
        val t0 = ts()
        // FFmpeg.execute blocks this worker thread until the command finishes.
        val rc = FFmpeg.execute(cmd)
        if (rc == Config.RETURN_CODE_SUCCESS) {
            logEvent("ffmpeg_music", Anal.buildFFMPEGParams(videoInfo, outputVideo.length(), ts() - t0, true) )
            if(slideShow != null) {
                logEvent("ffmpeg_slideshow", mapOf("image_count" to images.size, "slideshow_id" to slideShow?.id))
            }
            logEvent("upload_video_continue_ok", mapOf("duration" to ((ts() - t0) / 1000f).toString(), "type" to CreateCardController.getVideoTabNameById(createdFromTab), "size" to (outputVideo.length() / (1024 * 1024)).toString()))
            // A card id of -1 means no parent card. The result is copied to a new video path and
            // sent to the gallery, and a failed copy is only reported, not fatal.
            val parentCardId = inputData.getLong("card_id", -1L)
            if (parentCardId == -1L) {
                val newVideo = Blaster.generateVideoPath()
                try {
                    outputVideo.copyTo(newVideo)
                } catch (e: Throwable) {
                    sendThrowable(e, 0)
                    loge(message = "error_copy_file")
                }
                ShareController.toGallery(newVideo, true)
            }
            // Downstream work reads the card id and the slideshow id, which is -1 when there is no
            // slideshow.
            val outputData = workDataOf(
                    "card_id" to parentCardId,
                    "slideshow_id_key" to (slideShow?.id ?: -1L))
            return Result.success(outputData)
        } else {
            val lastCommandOutput = Config.getLastCommandOutput()
            logEvent("ffmpeg_music", Anal.buildFFMPEGParams(videoInfo, inputVideo.length(), ts() - t0, false) )
            sendThrowable(Throwable(lastCommandOutput))
            return Result.failure()
        }
    }

    /**
     * Builds the video part of the filter graph: scale the images to the frame box, optionally
     * downscale the base video, crop it to the target aspect, overlay the images in time slots,
     * then overlay the stickers centred.
     */
    private fun StringBuilder.overlayStickers(stickersSize: Int, imagesSize: Int) {
        val widthVideoRatio = videoSize.width / videoSize.height.toFloat()

        val otherWidth: Float
        val otherHeight: Float
        val scaledHeightFormula: Float
        when {
            // An exact 9:16 video such as 720x1280 uses a fixed 720x1280 target.
            widthVideoRatio == 0.5625f -> {
                otherWidth = 720f
                otherHeight = 1280f
                scaledHeightFormula = 1280f
            }
            // Example: video 1080x1440, surface 1080x2160: otherWidth 720, otherHeight
            // 2160*720/1080 = 1440, scaledHeightFormula 720*1440/1080 = 960.
            isWidthBased -> {
                otherWidth = minOf(720f, videoSize.width.toFloat())
                otherHeight = surfaceSize.height * otherWidth / surfaceSize.width
                scaledHeightFormula = otherWidth * videoSize.height / videoSize.width
            }
            else -> {
                otherHeight = minOf(1280f, videoSize.height.toFloat())
                otherWidth = (9 / 16f) * otherHeight
                scaledHeightFormula = maxOf(videoSize.height, videoSize.width).toFloat() / minOf(videoSize.height, videoSize.width) * otherWidth
            }
        }

        //Scale stickers
        if (imagesSize > 0) {
            for (i in 1..imagesSize) {
                val frameWidth = slideShow!!.frameBox.width;
                val frameHeight = slideShow!!.frameBox.height
                append("[$i]scale=$frameWidth:$frameHeight[sticker$i];")
            }
        }

        //Resize
        append("[0:v]")
        // Downscaling happens only when both sides exceed 720x1280; w=-2 keeps the aspect ratio
        // and an even width.
        if (videoSize.width > 720 && videoSize.height > 1280) {
            if (videoSize.width == (videoSize.height)) {
                append("scale=w='-2':h='$otherHeight'")
            } else {
                append("scale=w='-2':h='$scaledHeightFormula'")
            }
            append(",")
        }

        //Crop
        if (slideShow != null) {
            // If the aspect is wider than the target, full height is kept and the width is cut to
            // height times ratio; otherwise full width is kept and the height is cut. Commas are
            // backslash-escaped for the filtergraph parser.
            append("crop=w='if(gt(a\\,9/16)\\,oh*9/16\\,iw)':h='if(gt(a\\,9/16)\\,ih\\,ow*16/9)'")
        } else {
            append("crop=w='if(gt(a\\,$otherWidth/$otherHeight)\\,oh*$otherWidth/$otherHeight\\,iw)':h='if(gt(a\\,$otherWidth/$otherHeight)\\,ih\\,ow*$otherHeight/$otherWidth)'")
        }
        if (imagesSize > 0 || stickersSize > 0) {
            append("[bg];")
            append("[bg]")
            if (imagesSize > 0) {
                for (i in 0 until imagesSize) {
                    val leftMargin = slideShow!!.frameBox.x;
                    val topMargin = slideShow!!.frameBox.y;
                    append("[sticker${i + 1}]overlay=$leftMargin:$topMargin:enable=")
                    // Image i shows in slot i of every cycle. Example: frameDuration 2, 3 images,
                    // 2 repeats: image 0 gets between(t,0,2)+between(t,6,8), since position is
                    // 2*(0+3*1) = 6 on the second cycle.
                    for (j in 0 until slideshowRepeatCount) {
                        val position = slideShow!!.frameDuration * (i + imagesSize * j)
                        if(j > 0) append("+")
                        append("between(t\\,$position\\,${position + slideShow!!.frameDuration})")
                    }
                    // Intermediate overlays are labelled and fed to the next one; the last image
                    // overlay stays unlabelled unless stickers follow.
                    if (stickers.isNotEmpty() || imagesSize - 1 != i) {
                        append("[overlay${i + 1}];[overlay${i + 1}]")
                    }
                }
            }
            for (i in stickers.indices) {
                // A sticker name such as s_1500_4000.png gives an enable window
                // between(t,1.5,4.0), with parts 1 and 2 read as milliseconds; names without "_"
                // stay visible throughout.
                val stickerPath = File(stickers[i]).name.replace("\\.png".toRegex(), "")
                append("[${(imagesSize + i + 1)}:v]overlay='(W-w)/2':'(H-h)/2'")
                if (stickerPath.contains("_")) {
                    val split = stickerPath.split("_")
                    val startTime = split[1].toLong() / 1000f
                    val endTime = split[2].toLong() / 1000f
                    append(":enable=between(t\\,$startTime\\,$endTime)")
                }
                if (stickers.size - 1 != i) {
                    append("[overlaymain${i + 1}];[overlaymain${i + 1}]")
                }
            }
        }
        // The [vout] label is what the -map [vout] option in processVideo selects.
        if (music != null && musicVolume > 0f) append("[vout];")
    }

    /**
     * With input audio, both tracks are normalised to 44.1 kHz stereo float, scaled by their own
     * volumes and mixed. duration=first ends the mix with the video's audio. Example: 2 images and
     * 1 sticker put music at index 4.
     */
    private fun StringBuilder.addMusicArgs(stickersSize: Int, imagesSize: Int) {
        if (music != null && musicVolume > 0f && videoInfo?.hasAudio != false) {
            val musicIndex = stickersSize + imagesSize + 1
            append("[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$videoVolume[a0];")
            append("[$musicIndex:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$musicVolume[a1];")
            append("[a0][a1]amix=inputs=2:duration=first[aout]")
        } else if (music != null && musicVolume > 0f && videoInfo?.hasAudio == false) {
            if (videoInfo?.hasAudio == false) {
                append("aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$musicVolume")
            }
        } else if(videoInfo?.hasAudio == true && videoVolume > 0f && videoVolume < 1f) {
            append(";aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$videoVolume")
        }
    }

    /**
     * Used when there is no slideshow: libx264 with the ultrafast preset and CRF 24, bitrate
     * capped at 4000k with an 8000k buffer, the moov atom moved to the front for progressive
     * playback, and source metadata dropped.
     */
    private fun addDefaultArgs(commands: ArrayList<String>) {
        commands.add("-movflags")
        commands.add("+faststart")
        commands.add("-c:v")
        commands.add("libx264")
        commands.add("-strict")
        commands.add("-2")
        commands.add("-psy")
        commands.add("1")
        commands.add("-psy-rd")
        commands.add("1.00:0.00")
        commands.add("-chromaoffset")
        commands.add("-2")
        commands.add("-maxrate")
        commands.add("4000k")
        commands.add("-bufsize")
        commands.add("8000k")
        commands.add("-crf")
        commands.add("24")
        commands.add("-preset")
        commands.add("ultrafast")
        commands.add("-map_metadata")
        commands.add("-1")
    }

    /**
     * Output length is frameDuration times repeat count times image count; example: 2 * 3 * 4 = 24
     * gives "00:00:24".
     */
    private fun addSlideshowArgs(commands: ArrayList<String>) {
        commands.add("-movflags")
        commands.add("+faststart")
        commands.add("-preset")
        commands.add("ultrafast")
        commands.add("-t")
        commands.add("00:00:${slideShow!!.frameDuration * slideshowRepeatCount * images.size}")
    }
}
