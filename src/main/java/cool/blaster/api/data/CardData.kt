/*
 * Models one profile card that Gson fills from JSON through the SerializedName keys and that is
 * shown in a list as an item_profile_card row. The derived getters choose which preview or
 * playback URI and which placeholder color to use, and they prefer video data over photo data.
 * writeToParcel and CREATOR must write and read the same fields in the same order, each nullable
 * part behind a 1/0 presence flag. The companion builders create local cards with negative ids,
 * which the state checks such as isFakeCard rely on.
 */
package cool.blaster.api.data

import android.graphics.Color
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.core.net.toUri
import com.google.gson.annotations.SerializedName
import cool.blaster.R
import cool.blaster.api.API
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.util.Formatter
import cool.blaster.util.TimeUtil
import java.io.File

data class CardData(
    val id: Long = 0,
    val type: String = "",
    var order: Int = 0,
    var text: String? = null,
    var color: Int = 0,
    @SerializedName("total_views")
    var totalViews: Int = 0,
    val reactions: ReactionsData? = null,
    val video: VideoData? = null,
    val photo: PhotoData? = null,
    @SerializedName("photos")
    val photos: List<PhotoData>? = null,
    var hide: Boolean = false,
    var timelines: ArrayList<VideoTimeline>? = null,
    @SerializedName("is_seen")
    var isSeen: Boolean = false,
    @SerializedName("upload_hash")
    var uploadHash: String? = null,
    @SerializedName("reason_id")
    var reasonId: Int = 0,
    @SerializedName("slideshow_template_id")
    val slideshowTemplateId: Int? = null,
    val quality: Int? = null,
    @SerializedName("total_reactions")
    val totalReactions: Int = 0,
    val tag: Tag? = null,
    val meta: InterviewItemMeta? = null,
    @SerializedName("idea_id")
    val ideaId: Long = 0,
    val image: String? = null,
    val title: String? = null,
    val description: String? = null,
    val emotion: String? = null,
    @SerializedName("is_like")
    var isLiked: Boolean = false,
    @SerializedName("total_likes")
    var totalLikes: Int = 0,
) : ListItem() {

    /**
     * Declared in the class body, so it is left out of the data class equals, hashCode, copy and
     * toString, and it is not parceled. The volatile marker makes a value written on one thread
     * visible when read on another.
     */
    @Volatile
    var currentUploadingProgress: Float = 0f

    /**
     * video?.hlsReady is a nullable Boolean, so comparing with true gives false when there is no
     * video.
     */
    fun isHls() = video?.hlsReady == true

    /**
     * Checks whether video data is present, not the type string, unlike isPhoto and the other type
     * checks below.
     */
    fun isVideo() = video != null

    fun isPhoto() = type == "photo"

    fun isInstagram() = type == "instagram"

    fun isChallenge() = type == "challenge"

    fun isFakeCard() = id < 0

    /**
     * True only while this card's id is found in the shared API cache, so a card with a changed id
     * no longer matches.
     */
    fun isInProcessingState() = id in API.videoProcessingCache

    fun isInUploadingState() = id in API.progressCache

    fun hasTag() = tag != null

    val instagramNickname: String?
        get() = meta?.username

    /**
     * The layout resource id doubles as the view type, so every CardData row uses the same layout.
     */
    override fun getItemViewType() = R.layout.item_profile_card

    val formattedViewsCount: String get() = Formatter.formatNumber(totalViews)

    /**
     * Video color wins whenever video data exists. For a photo, only a positive color is looked up
     * as a gradient, and its first color is used; otherwise the result is gray. Example: a photo
     * with color 0 gives Color.GRAY.
     */
    val placeholderColor: Int @ColorInt get() =
        when {
            video != null -> video.color
            photo != null -> {
                if (color > 0) GradientHelper.getGradientColors(color)?.get(0) ?: Color.GRAY
                else Color.GRAY
            }
            else -> Color.GRAY
        }

    /**
     * Order is video preview, then photo preview, then each entry of photos, with null previews
     * dropped. Example: no video, a photo with a preview, and two photos of which one has no
     * preview gives two URIs.
     */
    val allImagesUri: List<Uri>
        get() = listOfNotNull(video?.getVideoPreview())
            .plus(listOfNotNull(photo?.previewUrl))
            .plus(photos.orEmpty().map { it.previewUrl })
            .filterNotNull()
            .map { it.toUri() }

    /**
     * Falls back to the photo preview only when the video, or its preview, is null.
     */
    val imageUri: Uri?
        get() = video?.getVideoPreview()?.toUri() ?: photo?.previewUrl?.toUri()

    /**
     * Throws NullPointerException through !! when the chosen source has no URL, so read it only
     * for cards that have playable media.
     */
    val mainUri: Uri
        get() = when {
            isVideo() -> video?.getVideoURL()?.toUri()
            else -> photo?.url?.toUri()
        }!!

    /**
     * Unlike mainUri, this uses the mp4 file entry for video and also fails with !! when that
     * entry is missing.
     */
    val uri: Uri
        get() = when {
            isVideo() -> video?.files?.mp4?.toUri()
            else -> photo?.url?.toUri()
        }!!

    override fun describeContents(): Int = 0

    /**
     * Every write here is matched, in order, by a read in createFromParcel, and moving or adding
     * one without the other corrupts every later field. Example: photos == null writes a single 0,
     * while two photos write 1, 2 and then both items.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(type)
        parcel.writeInt(order)
        parcel.writeString(text)
        parcel.writeInt(color)
        parcel.writeInt(totalViews)
        if (reactions != null) {
            parcel.writeInt(1)
            reactions.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (video != null) {
            parcel.writeInt(1)
            video.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (photo != null) {
            parcel.writeInt(1)
            photo.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (photos != null) {
            parcel.writeInt(1)
            parcel.writeInt(photos.size)
            photos.forEach { photo -> photo.writeToParcel(parcel, 0) }
        } else parcel.writeInt(0)
        // Booleans go in as 1 or 0 ints and are read back as != 0.
        parcel.writeInt(if (hide) 1 else 0)
        // The let block ends in forEach, which returns Unit, so the elvis branch runs only when
        // timelines is null.
        timelines?.let { timelineList ->
            parcel.writeInt(1)
            parcel.writeInt(timelineList.size)
            timelineList.forEach { timeline -> timeline.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        parcel.writeInt(if (isSeen) 1 else 0)
        parcel.writeString(uploadHash)
        parcel.writeInt(reasonId)
        // writeInt returns Unit, so the let result is never null and the 0 flag is written only
        // when the value is absent.
        slideshowTemplateId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        quality?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeInt(totalReactions)
        tag?.let { tag ->
            parcel.writeInt(1)
            // Unlike the other nested objects, tag goes through writeParcelable, which also
            // records its class, and so it must be read back with readParcelable.
            parcel.writeParcelable(tag, 0)
        } ?: parcel.writeInt(0)
        meta?.let { meta ->
            parcel.writeInt(1)
            meta.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeLong(ideaId)
        parcel.writeString(image)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(emotion)
        parcel.writeInt(if (isLiked) 1 else 0)
        parcel.writeInt(totalLikes)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is how Android's Parcelable
         * lookup finds it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<CardData> {
            override fun createFromParcel(parcel: Parcel): CardData {
                val id = parcel.readLong()
                // type is always written from a non-null String, so the !! holds for parcels
                // produced by writeToParcel.
                val type = parcel.readString()!!
                val order = parcel.readInt()
                val text = parcel.readString()
                val color = parcel.readInt()
                val totalViews = parcel.readInt()
                val reactions =
                    if (parcel.readInt() != 0) ReactionsData.CREATOR.createFromParcel(parcel) else null
                val video =
                    if (parcel.readInt() != 0) VideoData.CREATOR.createFromParcel(parcel) else null
                val photo =
                    if (parcel.readInt() != 0) PhotoData.CREATOR.createFromParcel(parcel) else null
                val photos = if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val innerPhotos = mutableListOf<PhotoData>()
                    // Reads exactly the count written before the items, so the next field starts
                    // right after the last photo.
                    for (i in 0 until size) {
                        innerPhotos += PhotoData.CREATOR.createFromParcel(parcel)
                    }
                    innerPhotos
                } else null
                val hide = parcel.readInt() != 0
                val timelines = if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val timelineList = arrayListOf<VideoTimeline>()
                    for (i in 0 until size) {
                        timelineList += VideoTimeline.CREATOR.createFromParcel(parcel)
                    }
                    timelineList
                } else null
                val isSeen = parcel.readInt() != 0
                val uploadHash = parcel.readString()
                val reasonId = parcel.readInt()
                // The flag is read first and decides whether a second int follows.
                val slideshowTemplateId = if (parcel.readInt() != 0) parcel.readInt() else null
                val quality = if (parcel.readInt() != 0) parcel.readInt() else null
                val totalReactions = parcel.readInt()
                val tag = if (parcel.readInt() != 0) {
                    parcel.readParcelable<Tag>(Tag::class.java.classLoader)
                } else null
                val meta = if (parcel.readInt() != 0) {
                    InterviewItemMeta.CREATOR.createFromParcel(parcel)
                } else null
                val ideaId = parcel.readLong()
                val image = parcel.readString()
                val title = parcel.readString()
                val description = parcel.readString()
                val emotion = parcel.readString()
                val isLiked = parcel.readInt() != 0
                val totalLikes = parcel.readInt()
                // Positional arguments must keep the constructor's declaration order, since
                // several neighbouring fields share a type.
                return CardData(
                    id, type, order, text, color, totalViews, reactions, video, photo, photos, hide,
                    timelines, isSeen, uploadHash, reasonId, slideshowTemplateId, quality,
                    totalReactions, tag, meta, ideaId, image, title, description, emotion, isLiked,
                    totalLikes,
                )
            }

            override fun newArray(size: Int): Array<CardData?> {
                return arrayOfNulls(size)
            }
        }

        // Locally built cards get a negative id, which isFakeCard() relies on.
        fun buildFakePhotoBio(uri: Uri, text: String, color: Int): CardData {
            // The id is the negated current unix time, for example 1000 becomes -1000, which keeps
            // it below zero. order is taken from the account's current card count.
            return CardData(
                id = -TimeUtil.unixNow.toLong(),
                type = "photo",
                text = text,
                order = AccountManager.getCardsCount(true),
                photo = buildFakePhoto(uri),
                reactions = ReactionsData(),
                color = color,
            )
        }

        /**
         * The same local URI serves as full and preview URL, so previews can render before any
         * upload.
         */
        fun buildFakePhoto(uri: Uri) = PhotoData(
            id = -1,
            url = uri.toString(),
            previewUrl = uri.toString()
        )

        /**
         * The single uri string fills every URL slot as well as FilesData, so each getter that
         * reads a video URL, including the mp4 path used by uri, returns the local path.
         */
        fun buildFakeVideo(uri: String, duration: Float, hlsReady: Boolean, width: Int, height: Int) = VideoData(
            -1,
            duration,
            hlsReady,
            width,
            height,
            0,
            uri,
            uri,
            uri,
            uri,
            FilesData(uri)
        )

        /**
         * duration arrives in a Long and is narrowed to Float for VideoData.
         */
        fun buildFakeVideoCard(
            uri: Uri,
            duration: Long,
            hlsReady: Boolean,
            width: Int,
            height: Int,
            timelines: ArrayList<VideoTimeline>?,
        ) = CardData(
            id = -TimeUtil.unixNow.toLong(),
            type = "video",
            order = AccountManager.getCardsCount(true),
            video = buildFakeVideo(uri.toString(), duration.toFloat(), hlsReady, width, height),
            reactions = ReactionsData(),
            timelines = timelines,
        )

        /**
         * Delegates to the Uri overload through file.toUri().
         */
        fun buildFakeVideoCard(
            file: File,
            duration: Long,
            hlsReady: Boolean,
            width: Int,
            height: Int,
            timelines: ArrayList<VideoTimeline>?,
        ) = buildFakeVideoCard(file.toUri(), duration, hlsReady, width, height, timelines)

        /**
         * Same as buildFakeVideoCard, except that hlsReady is always passed as true.
         */
        fun buildFakeMultiPartVideoCard(
            file: File,
            duration: Long,
            width: Int,
            height: Int,
            timelines: ArrayList<VideoTimeline>?,
        ) = CardData(
            id = -TimeUtil.unixNow.toLong(),
            type = "video",
            order = AccountManager.getCardsCount(true),
            video = buildFakeVideo(file.toUri().toString(), duration.toFloat(), true, width, height),
            reactions = ReactionsData(),
            timelines = timelines,
        )
    }
}
