/*
 * Idea is a list item that Gson fills from JSON, with snake_case keys mapped through
 * SerializedName, and that Android components pass to each other as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. The view-type methods choose one of three layouts from meta.action and cards. icon
 * builds a density-specific WebP URL from iconUrl.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.R
import cool.blaster.util.roundedDensity

open class Idea(
    val id: Long = 0,
    @SerializedName("icon_url")
    val iconUrl: String? = null,
    val image: String? = null,
    val name: String = "",
    val tag: Tag? = null,
    val meta: InterviewItemMeta? = null,
    val cards: ArrayList<InterviewIdeaCard> = arrayListOf(),
    val type: String? = null,
    val description: String? = null,
    @SerializedName("total_cards")
    val totalCards: Int = 0,
    @SerializedName("cards_promo")
    val cardsPromo: ArrayList<CardData> = arrayListOf(),
    val subtitle: String? = null
) : ListItem() {
    /**
     * A 1/0 presence int comes before the nullable tag and meta, and each list comes after its
     * size. name was written non-null, so the !! holds for data from writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) {
            parcel.readParcelable<Tag>(Tag::class.java.classLoader)
        } else {
            null
        },
        if (parcel.readInt() != 0) {
            // meta is written with writeToParcel, not writeParcelable, so no class name comes
            // before it and it is read directly through its CREATOR.
            InterviewItemMeta.CREATOR.createFromParcel(parcel)
        } else {
            null
        },
        parcel.readInt().let { size ->
            ArrayList<InterviewIdeaCard>(size).apply {
                repeat(size) {
                    add(parcel.readParcelable<InterviewIdeaCard>(Idea::class.java.classLoader)!!)
                }
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt().let { size ->
            ArrayList<CardData>(size).apply {
                repeat(size) {
                    add(CardData.CREATOR.createFromParcel(parcel))
                }
            }
        },
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(iconUrl)
        parcel.writeString(image)
        parcel.writeString(name)
        parcel.writeInt(if (tag != null) 1 else 0)
        tag?.let { parcel.writeParcelable(it, 0) }
        parcel.writeInt(if (meta != null) 1 else 0)
        meta?.writeToParcel(parcel, 0)
        parcel.writeInt(cards.size)
        cards.forEach {
            parcel.writeParcelable(it, flags)
        }

        parcel.writeString(type)
        parcel.writeString(description)
        parcel.writeInt(totalCards)
        parcel.writeInt(cardsPromo.size)
        cardsPromo.forEach {
            it.writeToParcel(parcel, 0)
        }

        parcel.writeString(subtitle)
    }

    val icon: String get() = iconUrl?.let { iconUrl ->
        iconUrl.replace(".png", ".webp")
            .replace(".webp", "${if(1 == roundedDensity) "" else "@" + roundedDensity + "x"}.webp")
    }.orEmpty()


    /**
     * The order matters: an idea with both a non-empty action and cards gets the action layout.
     */
    override fun getItemViewType() = when {
        hasAction() -> R.layout.item_idea_with_action
        hasCards() -> R.layout.item_idea
        else -> R.layout.item_interview_idea_small
    }

    /**
     * A null meta, or a null or empty action, counts as having no action.
     */
    fun hasAction(): Boolean = !meta?.action.isNullOrEmpty()
    fun isInterview() = "interview" == meta?.action
    fun hasCards(): Boolean = cards.isNotEmpty()

    /**
     * Returns true at the first promo card that has not been seen; an empty list gives false.
     */
    fun hasUnseenPromoCards(): Boolean {
        for (index in 0 until cardsPromo.size) {
            if (!cardsPromo[index].isSeen) return true
        }
        return false
    }

    class Creator : Parcelable.Creator<Idea> {
        override fun createFromParcel(parcel: Parcel): Idea {
            return Idea(parcel)
        }

        override fun newArray(size: Int): Array<Idea?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Idea> = Creator()
    }
}
