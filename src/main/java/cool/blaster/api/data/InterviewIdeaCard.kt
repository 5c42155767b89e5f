/*
 * InterviewIdeaCard is a card in an idea's list, read from JSON by Gson and parceled field by
 * field. The Parcel constructor and writeToParcel share one fixed field order. type and imageUrl
 * choose the layout, and label maps to a string resource. toCardData turns the card into a
 * CardData with a parsed color.
 */
package cool.blaster.api.data

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.R
import cool.blaster.util.roundedDensity

open class InterviewIdeaCard(
    val id: Long = 0,
    val type: String = "default",
    val video: VideoData? = null,
    val color: String? = null,
    @SerializedName("image_url")
    val imageUrl: String = "",
    val user: UserData? = null,
    val timelines: ArrayList<VideoTimeline>? = null,
    val label: String? = null
) : ListItem() {

    /**
     * type and imageUrl are written non-null, so the !! holds for data from writeToParcel. A 1/0
     * presence int comes before video and before user.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) {
            VideoData.CREATOR.createFromParcel(parcel)
        } else {
            null
        },
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) {
            UserData.CREATOR.createFromParcel(parcel)
        } else {
            null
        },
        if (parcel.readInt() != 0) {
            // The presence flag has already been read, and this second int is the size. This keeps
            // a null list and an empty list distinct through the round trip.
            parcel.readInt().let { size ->
                ArrayList<VideoTimeline>(size).apply {
                    repeat(size) {
                        add(VideoTimeline.CREATOR.createFromParcel(parcel))
                    }
                }
            }
        } else {
            null
        },
        parcel.readString()
    )

    /**
     * A "video" card takes priority over one with an image. A card that is neither gets the
     * add-video layout.
     */
    override fun getItemViewType() = when {
        isVideo() -> R.layout.item_video_example
        isEmojiPlaceholder() -> R.layout.item_emoji_placeholder
        else -> R.layout.item_add_video
    }

    fun isVideo(): Boolean = "video" == type
    fun isEmojiPlaceholder(): Boolean = imageUrl.isNotEmpty()
    fun toCardData() = toCardData(this)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(type)
        parcel.writeInt(if (video != null) 1 else 0)
        video?.writeToParcel(parcel, 0)
        parcel.writeString(color)
        parcel.writeString(imageUrl)
        parcel.writeInt(if (user != null) 1 else 0)
        user?.writeToParcel(parcel, 0)
        if (timelines != null) {
            parcel.writeInt(1)
            parcel.writeInt(timelines.size)
            timelines.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(label)
    }

    /**
     * Returns a string resource id, or 0 when label is null or unrecognised, so callers must check
     * for 0 before resolving it.
     */
    fun getLabelText() = when(label) {
        "winner" -> R.string.labels_winner
        "promo" -> R.string.labels_desc
        "example" -> R.string.labels_example
        "1-place" -> R.string.labels_place_1
        "2-place" -> R.string.labels_place_2
        "3-place" -> R.string.labels_place_3
        "4-place" -> R.string.labels_place_4
        "5-place" -> R.string.labels_place_5
        else -> 0
    }

    /**
     * The hex value has no leading "#"; toCardData adds it.
     */
    fun getFixedColor() = color ?: "DEEFFF"

    fun getImage(): String = imageUrl.replace(".png", ".webp")
        .replace(".webp", "${if(1 == roundedDensity) "" else "@" + roundedDensity + "x"}.webp")

    class Creator : Parcelable.Creator<InterviewIdeaCard> {
        override fun createFromParcel(parcel: Parcel): InterviewIdeaCard {
            return InterviewIdeaCard(parcel)
        }

        override fun newArray(size: Int): Array<InterviewIdeaCard?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InterviewIdeaCard> = Creator()

        /**
         * With a null color the result uses Color.parseColor("#DEEFFF"). A color string that is
         * not a valid hex value makes parseColor throw IllegalArgumentException.
         */
        fun toCardData(interviewCard: InterviewIdeaCard): CardData {
            return CardData(
                interviewCard.id,
                interviewCard.type,
                0,
                color = Color.parseColor("#" + interviewCard.getFixedColor()),
                video = interviewCard.video,
                timelines = interviewCard.timelines
            )
        }
    }
}
