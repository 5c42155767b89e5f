/*
 * Reads the device's images and videos from MediaStore into shared lists on one background
 * executor, groups them into folders, and posts loading-state changes to NotificationCenter on the
 * UI thread. A load clears its list and folders on the caller's thread and sets a loading flag.
 * The worker then queries a first page of 12 rows per content URI, sorts the rows and builds
 * folders, switches to the offset flag, and queries the next rows before rebuilding again. A load
 * will not start while either flag for its media type is set. Other helpers resize images with
 * Spectrum, copy streams to files, choose a DCIM path for new files and guess MIME types; entries
 * are Parcelable and equal when their file Uris match.
 */
package cool.blaster.app

import android.Manifest
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.util.Pair

import com.facebook.spectrum.DefaultPlugins
import com.facebook.spectrum.EncodedImageSink
import com.facebook.spectrum.EncodedImageSource
import com.facebook.spectrum.Spectrum
import com.facebook.spectrum.SpectrumResult
import com.facebook.spectrum.image.EncodedImageFormat
import com.facebook.spectrum.image.ImageSize
import com.facebook.spectrum.logging.SpectrumLogcatLogger
import com.facebook.spectrum.options.TranscodeOptions
import com.facebook.spectrum.requirements.EncodeRequirement
import com.facebook.spectrum.requirements.ResizeRequirement

import cool.blaster.util.closeFix
import cool.blaster.util.getString
import cool.blaster.util.hasPermissions
import cool.blaster.util.nameById
import cool.blaster.util.parentFileName
import cool.blaster.util.postUI
import cool.blaster.util.sendThrowable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object MediaController {

    /**
     * Each type code is a distinct bit, so ALL is 1 or 2, which is 3, and a mask can test for
     * either kind.
     */
    const val PHOTO = 1
    const val VIDEO = 2
    const val ALL = PHOTO or VIDEO

    /**
     * Size of the first page and offset of the second query per URI; the second query reads up to
     * 500 more rows, so at most 512 rows per URI are read, rows 13 to 512 coming from the second
     * query.
     */
    private const val MIN_MEDIA_COUNT = 12

    // The loads fill and sort these on their worker thread while the UI reads them, so each
    // change makes a new copy and readers never see one half done.
    val images = CopyOnWriteArrayList<ImageEntry>()
    val videos = CopyOnWriteArrayList<VideoEntry>()
    /**
     * Rebuilt after each page from the current entries; once sorted, the all-media folder is the
     * first element.
     */
    val videosFolders = CopyOnWriteArrayList<MediaFolder>()
    val imagesFolders = CopyOnWriteArrayList<MediaFolder>()

    /**
     * Every assignment posts localVideosLoaded, even one that does not change the value; the post
     * moves the notification to the UI thread because the worker thread sets these flags.
     */
    var isVideosLoading = false
        set(value) {
            field = value
            postUI({ NotificationCenter.postNotification(NotificationCenter.localVideosLoaded) })
        }
    /**
     * True while the rows after the first page load; a video load is finished only when both video
     * flags are false.
     */
    var isOffsetVideosLoading = false
        set(value) {
            field = value
            postUI({ NotificationCenter.postNotification(NotificationCenter.localVideosLoaded) })
        }

    var isImagesLoading = false
        set(value) {
            field = value
            postUI({ NotificationCenter.postNotification(NotificationCenter.localImagesLoaded) })
        }
    var isOffsetImagesLoading = false
        set(value) {
            field = value
            postUI({ NotificationCenter.postNotification(NotificationCenter.localImagesLoaded) })
        }


    /**
     * One worker thread runs the submitted jobs in order, so an image job finishes before the
     * video job submitted after it starts, and all additions and sorts happen on this thread.
     */
    private val thread = Executors.newSingleThreadExecutor()

    /**
     * DATA supplies the file path that entries, equality and folders depend on; rows without it
     * are skipped.
     */
    private val PHOTOS_PROJECTION = arrayOf(
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Images.ImageColumns.ORIENTATION
    )

    /**
     * DURATION is read so the load can drop long clips; the date column chosen at query time must
     * be in this list.
     */
    private val VIDEO_PROJECTION = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.WIDTH,
        MediaStore.MediaColumns.HEIGHT
    )

    /**
     * A name's position in this list is its folder rank, matched in lowercase under the default
     * locale; names not listed sort after all listed ones.
     */
    private val foldersSortOrderNames: List<String> = listOf(
        "Selfies", "Selfie", "\u0421\u0435\u043b\u0444\u0438", "Instagram", "Snapchat", "Camera", "TikTok", "InShot", "Sloy", "Glitch\u00e9"
    ).map { it.lowercase(Locale.getDefault()) }


    /**
     * Returns without doing anything when there is no context or when either storage permission is
     * missing; the result of load is ignored.
     */
    fun init(from: String) {
        val context = Application.context ?: return
        if (!hasPermissions(
                context,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        ) {
            return
        }
        load("init.$from")
    }

    fun load(from: String): Boolean {
        // The && short-circuits, so if an image load is already running no video load is started
        // and false is returned.
        return loadImages() && loadVideos(from)
    }

    private fun loadImages(): Boolean {
        if (isImagesLoading || isOffsetImagesLoading) {
            return false
        }
        // Clearing before the submit makes the pages rebuild from nothing, and the UI sees empty
        // lists until the first page is sorted.
        images.clear()
        imagesFolders.clear()
        isImagesLoading = true
        isOffsetImagesLoading = false
        // first a short page for a quick display, then the remainder
        thread.submit(Runnable {
            loadImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            loadImages(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true)
            sortImages()
            loadImagesFolders()
            // The first page is published here: the main flag drops and the offset flag marks the
            // load of the remaining rows, which posts a notification for each change.
            isImagesLoading = false
            isOffsetImagesLoading = true
            loadImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false)
            loadImages(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false)
            sortImages()
            loadImagesFolders()
            isOffsetImagesLoading = false
        })
        return true
    }

    /**
     * Returns the Uri of a new JPEG, at quality 85, no larger than targetSize, written to the
     * cache directory; it returns fromUri unchanged when the context or stream is missing, when
     * Spectrum reports failure or when anything throws, so callers can use the result in every
     * case.
     */
    fun resize(fromUri: Uri, targetSize: ImageSize): Uri {
        var inputStream: InputStream? = null
        try {
            val contentResolver = Application.context?.contentResolver ?: return fromUri
            inputStream = contentResolver.openInputStream(fromUri) ?: return fromUri

            // System.nanoTime gives each output a distinct name, so repeated resizes do not
            // overwrite each other.
            val descFile = File(Application.cacheDir, "image${System.nanoTime()}.jpg")

            val transcodeOptions = TranscodeOptions.Builder(
                EncodeRequirement(EncodedImageFormat.JPEG, 85)
            ).run {
                // Asks for zero degrees of rotation with no flips; only the last flag is set.
                rotate(0, false, false, true)
                // EXACT_OR_SMALLER fits the image within targetSize without enlarging it.
                resize(ResizeRequirement.Mode.EXACT_OR_SMALLER, targetSize)
                build()
            }

            val result: SpectrumResult = spectrum.transcode(
                EncodedImageSource.from(inputStream),
                EncodedImageSink.from(descFile),
                transcodeOptions,
                Application.context
            )

            return if (result.isSuccessful) Uri.fromFile(descFile) else fromUri
        } catch (t: Throwable) {
            t.sendThrowable()
            return fromUri
        } finally {
            // Runs on every path, including the early returns inside try; when openInputStream
            // gave null, nothing is open and the call is skipped.
            inputStream?.closeFix()
        }
    }

    /**
     * Builds a path in DCIM/Camera named BLASTER_ plus a timestamp and jpg or mp4, creating the
     * folder if needed; the file itself is not created.
     */
    fun getPublicFile(isPhoto: Boolean): File {
        val albumPath = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        if (!albumPath.exists()) {
            // If the folder is missing and mkdir fails, it returns early without a timestamped
            // name.
            if (!albumPath.mkdir()) {
                return File("")
            }
        }
        val ext: String
        val now = Date()
        now.time = System.currentTimeMillis() + 1
        // The pattern is year, month and day, then hours, minutes and seconds, then milliseconds,
        // so two calls get different names only if they fall in different milliseconds.
        val f = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
        val timeStamp = f.format(now)
        ext = if (isPhoto) "jpg" else "mp4"
        return File(albumPath, "BLASTER_$timeStamp.$ext")
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing any existing file; it returns true
     * whenever no exception escapes, and the result of compress is not checked.
     */
    @Throws(IOException::class)
    fun toFile(bitmap: Bitmap, descFile: File): Boolean {
        FileOutputStream(descFile).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }
        return true
    }

    /**
     * A null file gives false; a missing context or null stream fails the !! checks, and that
     * error, like any copy failure, is reported and turned into false. The use block closes the
     * input stream.
     */
    fun copyFile(sourceUri: Uri, file: File?): Boolean {
        if (file == null) {
            return false
        }
        try {
            val inputStream = Application.context!!.contentResolver.openInputStream(sourceUri)!!
            return inputStream.use { copyFile(it, file) }
        } catch (t: Throwable) {
            t.sendThrowable()
            return false
        }
    }

    /**
     * Leaves sourceFile open, so the caller owns it; the destination is truncated and written, and
     * any failure is reported and returns false.
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: InputStream, destFile: File): Boolean {
        try {
            FileOutputStream(destFile).use { out ->
                sourceFile.copyTo(out)
            }
        } catch (t: Throwable) {
            t.sendThrowable()
            return false
        }
        return true
    }

    fun getMimeType(file: File?): String? {
        if (file == null) {
            return null
        }
        return getMimeType(file.absolutePath)
    }

    fun getMimeType(uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        return getMimeType(uri.toString())
    }

    /**
     * Matches suffixes of the whole string, case-sensitively and without needing a dot, so
     * song.m4a gives video/mp4 while clip.MP4 falls through to the lookups. Each branch overwrites
     * the initial value, and the result can be null when the resolver knows no type.
     */
    fun getMimeType(url: String?): String? {
        if (url.isNullOrBlank()) {
            return null;
        }
        var type: String? = "image/jpeg";
        if (url.endsWith("mp4") || url.endsWith("m4v") || url.endsWith("f4v") || url.endsWith("f4a") || url.endsWith("m4b") || url.endsWith("m4r") || url.endsWith(
                "f4b"
            ) || url.endsWith(
                "mov"
            ) || url.endsWith("m4a")
        ) {
            type = "video/mp4"
        } else if (url.endsWith("jpeg") || url.endsWith("jpg")) {
            type = "image/jpeg"
        } else if (url.endsWith("webp")) {
            type = "image/webp"
        } else if (url.endsWith("png")) {
            type = "image/png"
        } else if (url.endsWith("mp3")) {
            type = "audio/mpeg"
        } else if (url.endsWith("aac")) {
            type = "audio/aac"
        } else {
            if (url.startsWith("file://")) {
                val fileMimeType = getHardMimeType(Uri.parse(url))
                if (!fileMimeType.isNullOrBlank()) {
                    return fileMimeType
                }
            }
            val cr = Application.context!!.contentResolver
            val uri = Uri.parse(url)
            // A virtual document has no direct byte form, so the first type it can be streamed as
            // is used instead of getType.
            if (uri.isVirtualDocument()) {
                val types = cr.getStreamTypes(uri, "*/*")
                return if (types.isNullOrEmpty()) null else types[0]
            }
            type = cr.getType(uri)
        }
        return type
    }

    /**
     * True only for document Uris whose first row carries the virtual flag; a null or empty
     * cursor, or any exception, gives false.
     */
    private fun Uri.isVirtualDocument(): Boolean {
        if (!DocumentsContract.isDocumentUri(Application.context, this)) {
            return false
        }
        val cr = Application.context!!.contentResolver
        try {
            val c = (cr.query(this, null, null, null, null) ?: return false)
            if (c.count < 1) {
                c.closeFix()
                return false
            }
            c.moveToFirst()
            val virtual = c.hasVirtualFlag();
            c.closeFix()
            return virtual
        } catch (t: Throwable) {
            return false
        }
    }

    private fun Cursor.hasVirtualFlag(): Boolean {
        // FLAG_VIRTUAL_DOCUMENT exists from API 24, so older devices always answer false.
        if (Build.VERSION.SDK_INT < 24) {
            return false
        }
        val index = getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
        if (index > -1) {
            val flags = getLong(index)
            // Tests the virtual bit within the row's flags column; a missing column gives false.
            return flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT.toLong() != 0L
        }
        return false
    }

    private fun getHardMimeType(uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        val filePath = uri.toString()
        val mimeType = when {
            filePath.startsWith("content") -> getMimeType(filePath)
            else -> {
                val fileParts = filePath.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (1 < fileParts.size) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileParts[fileParts.size - 1])
                } else {
                    null
                }
            }
        }
        // Reports video/ext-mp4 as video/mp4.
        return if (mimeType == "video/ext-mp4") "video/mp4" else mimeType
    }

    private fun loadVideos(s: String): Boolean {
        Log.d("SlideShowLayer", "load videos: $s")
        if (isVideosLoading || isOffsetVideosLoading) {
            return false
        }
        videos.clear()
        videosFolders.clear()
        isVideosLoading = true
        isOffsetVideosLoading = false
        // first a short page for a quick display, then the remainder
        thread.submit(Runnable {
            loadVideos(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            loadVideos(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true)
            sortVideos()
            loadVideoFolders()
            isVideosLoading = false
            isOffsetVideosLoading = true
            // Blocks the single worker for one second before the remaining rows, delaying any job
            // queued behind it.
            SystemClock.sleep(1000)
            loadVideos(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false)
            loadVideos(MediaStore.Video.Media.INTERNAL_CONTENT_URI, false)
            sortVideos()
            loadVideoFolders()
            isOffsetVideosLoading = false
        })
        return true
    }

    /**
     * Swaps the stored size when the rotation metadata is 90 or 270, so 1920x1080 rotated 90 gives
     * (1080, 1920); any failure to read the file keeps the stored size. It opens each file, so it
     * runs once per video row.
     */
    private fun getSizeByOrientation(width: Int, height: Int, path: String): Pair<Int, Int> {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(path);

            val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation == "90" || rotation == "270") {
                return Pair(height, width)
            }
        } catch (ignore: Throwable) {
        } finally {
            runCatching { retriever?.release() }
        }
        return Pair(width, height)
    }

    /**
     * With top, the sort clause ends in LIMIT 12 OFFSET 0; otherwise it ends in LIMIT 500 OFFSET
     * 12. Up to API 28 rows are ordered by DATE_TAKEN, in milliseconds, and later by
     * DATE_MODIFIED, in seconds, so createdDate units depend on the API level and are compared
     * only with each other.
     */
    private fun loadVideos(uri: Uri, top: Boolean) {
        val limit = if (top) MIN_MEDIA_COUNT else 500
        val offset = if (top) 0 else MIN_MEDIA_COUNT
        var cursor: Cursor? = null
        try {
            val order = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC LIMIT $limit OFFSET $offset"
            else
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC LIMIT $limit OFFSET $offset"
            cursor = MediaStore.Images.Media.query(
                Application.context!!.contentResolver,
                uri,
                VIDEO_PROJECTION,
                null,
                null,
                order
            ) ?: throw NullPointerException("Cursor is null")
            val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
            val bucketIdColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            val widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val dateColumn = cursor.getColumnIndex(if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) MediaStore.Images.Media.DATE_TAKEN else MediaStore.MediaColumns.DATE_MODIFIED)
            val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            while (cursor.moveToNext()) {
                val path = cursor.getString(pathColumn)
                // Rows without a path are skipped, since the path feeds equality, the size probe
                // and the folder.
                if (path.isNullOrEmpty()) {
                    continue
                }
                val size= getSizeByOrientation(cursor.getInt(widthColumn), cursor.getInt(heightColumn), path)
                val newItem = VideoEntry(
                    cursor.getInt(idColumn),
                    cursor.getInt(bucketIdColumn),
                    size.first!!,
                    size.second!!,
                    path,
                    cursor.getLong(dateColumn),
                    cursor.getInt(durationColumn),
                    File(path).parentFileName(),
                )
                // Keeps an entry only if no entry with the same Uri exists and its duration is at
                // most 30000, which MediaStore counts in milliseconds: 30000 is kept and 30001 is
                // dropped. indexOf scans the whole list for each row.
                if (videos.indexOf(newItem) == -1 && 30000 >= newItem.duration) {
                    videos.add(newItem)
                }
            }
        } catch (t: Throwable) {
            t.sendThrowable()
        } finally {
            cursor?.closeFix()
        }
    }

    /**
     * Newest first by createdDate; the comparison is reversed by passing o2 before o1.
     */
    private fun sortVideos() {
        videos.sortWith { o1, o2 ->
            o2.createdDate.compareTo(o1.createdDate)
        }
    }

    /**
     * Same paging and date rules as the video load, but with no duration limit, and width and
     * height are taken from MediaStore as stored.
     */
    private fun loadImages(uri: Uri, top: Boolean) {
        val limit = if (top) MIN_MEDIA_COUNT else 500
        val offset = if (top) 0 else MIN_MEDIA_COUNT
        var cursor: Cursor? = null
        try {
            val order = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC LIMIT $limit OFFSET $offset"
            else
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC LIMIT $limit OFFSET $offset"
            cursor = MediaStore.Images.Media.query(
                Application.context!!.contentResolver,
                uri,
                PHOTOS_PROJECTION,
                null,
                null,
                order
            ) ?: throw NullPointerException("Cursor is null")
            val idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
            val bucketIdColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            val widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val dateColumn = cursor.getColumnIndex(if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) MediaStore.Images.Media.DATE_TAKEN else MediaStore.MediaColumns.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                val path = cursor.getString(pathColumn)
                if (path.isNullOrEmpty()) {
                    continue
                }
                val newItem = ImageEntry(
                    cursor.getInt(idColumn),
                    cursor.getInt(bucketIdColumn),
                    cursor.getInt(widthColumn),
                    cursor.getInt(heightColumn),
                    path,
                    cursor.getLong(dateColumn),
                    File(path).parentFileName(),
                )
                // Duplicates are matched by file Uri, so a path already listed, for example from
                // the other content URI, is added once.
                if (images.indexOf(newItem) == -1) {
                    images.add(newItem)
                }
            }
        } catch (t: Throwable) {
            t.sendThrowable()
        } finally {
            cursor?.closeFix()
        }
    }

    private fun sortImages() {
        images.sortWith { o1, o2 ->
            o2.createdDate.compareTo(o1.createdDate)
        }
    }

    /**
     * The all-media folder counts every loaded image; each other folder counts the images whose
     * parentFolder strings are equal.
     */
    private fun loadImagesFolders() {
        imagesFolders.clear()
        imagesFolders.add(
            MediaFolder.allMedia(
                images.size
            )
        )
        val filesByParent = images.groupBy { it.parentFolder }

        imagesFolders.addAll(
            filesByParent.map { (parentFolder, filesGroup) ->
                MediaFolder(parentFolder, filesGroup.size, MediaFileFilter.ByParentFolder(parentFolder))
            }
        )
        imagesFolders.sortByPriority()
    }

    private fun loadVideoFolders() {
        videosFolders.clear()
        videosFolders.add(
            MediaFolder.allMedia(
                videos.size
            )
        )
        val filesByParent = videos.groupBy { it.parentFolder }

        videosFolders.addAll(
            filesByParent.map { (parentFolder, filesGroup) ->
                MediaFolder(parentFolder, filesGroup.size, MediaFileFilter.ByParentFolder(parentFolder))
            }
        )
        videosFolders.sortByPriority()
    }

    /**
     * The All folder comes first because true sorts ahead under descending order, then folders by
     * their rank in foldersSortOrderNames, then by item count, largest first. For example,
     * Camera(5), Downloads(40) and Snapchat(2) order as All, Snapchat at rank 4, Camera at rank 5,
     * then Downloads.
     */
    private fun MutableList<MediaFolder>.sortByPriority() {
        sortWith(
            compareByDescending<MediaFolder> { it.mediaFilter is MediaFileFilter.All }
                .thenBy { folder ->
                    foldersSortOrderNames.indexOf(folder.name.lowercase(Locale.getDefault())).takeIf { it != -1 } ?: Int.MAX_VALUE
                }
                .thenByDescending { it.itemsCount }
        )
    }

    /**
     * With a null handler, callbacks run on the thread that delivers the change. Each change
     * starts a load; if one is already running, load returns false and the change is not queued.
     */
    class GalleryObserver : ContentObserver(null) {

        /**
         * Starts a load on every call, then returns the default answer.
         */
        override fun deliverSelfNotifications(): Boolean {
            load("GalleryObserver.deliverSelfNotifications")
            return super.deliverSelfNotifications()
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            load("GalleryObserver.onChange")
        }
    }

    /**
     * Equality and hash use only the Uri built from the path, so entries for the same file are
     * equal whatever their ids or type.
     */
    abstract class MediaEntry(val type: Int) : Parcelable {
        abstract val uri: Uri
        abstract val createdDate: Long
        abstract val uniqueId: String
        abstract val parentFolderName: String

        override fun equals(other: Any?): Boolean {
            if (other != null && other is MediaEntry) {
                return other.uri == uri
            }
            return false
        }

        override fun hashCode(): Int {
            return uri.hashCode()
        }
    }

    class ImageEntry(
        val id: Int,
        val bucketId: Int,
        val width: Int,
        val height: Int,
        val path: String,
        val date: Long,
        val parentFolder: String,
    ) : MediaEntry(PHOTO) {

        /**
         * Named CREATOR so Android finds the static creator field; the read order must mirror
         * writeToParcel field for field, and a null string read fails the !! check.
         */
        companion object CREATOR : Parcelable.Creator<ImageEntry> {
            override fun createFromParcel(parcel: Parcel): ImageEntry {
                return ImageEntry(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<ImageEntry?> {
                return arrayOfNulls(size)
            }
        }

        override val uniqueId: String
            get() = uri.nameById(type)

        /**
         * Built anew on each access from path, so equal paths give equal Uris.
         */
        override val uri: Uri
            get() = Uri.fromFile(File(path))

        override val createdDate: Long
            get() = date

        override val parentFolderName: String
            get() = parentFolder

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeInt(bucketId)
            parcel.writeInt(width)
            parcel.writeInt(height)
            parcel.writeString(path)
            parcel.writeLong(date)
            parcel.writeString(parentFolder)
        }
    }


    class VideoEntry(
        val id: Int,
        val bucketId: Int,
        val width: Int,
        val height: Int,
        val path: String,
        val date: Long,
        val duration: Int,
        val parentFolder: String,
    ) : MediaEntry(VIDEO) {

        /**
         * Reads duration between date and parentFolder, matching the write order below; a change
         * to either side must change both.
         */
        companion object CREATOR : Parcelable.Creator<VideoEntry> {
            override fun createFromParcel(parcel: Parcel): VideoEntry {
                return VideoEntry(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<VideoEntry?> {
                return arrayOfNulls(size)
            }
        }

        override val uniqueId: String
            get() = uri.nameById(type)

        override val uri: Uri
            get() = Uri.fromFile(File(path))

        override val createdDate: Long
            get() = date

        override val parentFolderName: String
            get() = parentFolder

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeInt(bucketId)
            parcel.writeInt(width)
            parcel.writeInt(height)
            parcel.writeString(path)
            parcel.writeLong(date)
            parcel.writeInt(duration)
            parcel.writeString(parentFolder)
        }

    }

    sealed class MediaFileFilter {

        /**
         * All shows the photo title only for PHOTO, so VIDEO or ALL gives the video title; a
         * folder filter shows its folder name.
         */
        fun getTitle(type: Int): String {
            return when(this) {
                All -> {
                    if (type == PHOTO) getString(R.string.gallery_all_photos) else getString(R.string.gallery_all_videos)
                }
                is ByParentFolder -> parentFolderName
            }
        }

        abstract fun filter(item: MediaEntry): Boolean

        object All : MediaFileFilter() {
            override fun filter(item: MediaEntry): Boolean {
                return true
            }
        }

        /**
         * As a data class, two filters for the same folder are equal, so MediaFolder equality
         * compares filters by value.
         */
        data class ByParentFolder(val parentFolderName: String) : MediaFileFilter() {
            override fun filter(item: MediaEntry): Boolean {
                return item.parentFolderName == parentFolderName
            }
        }
    }

    data class MediaFolder(
        val name: String,
        val itemsCount: Int,
        val mediaFilter: MediaFileFilter,
    ) {
        companion object {
            /**
             * The count is the list size at the moment the folders are rebuilt.
             */
            fun allMedia(count: Int): MediaFolder = MediaFolder("", count, MediaFileFilter.All)
        }
    }

    /**
     * One shared Spectrum instance logs at INFO to logcat and is used by resize; it is created
     * when MediaController is first accessed.
     */
    val spectrum = Spectrum.make(
        SpectrumLogcatLogger(Log.INFO),
        DefaultPlugins.get(),
    )
}
