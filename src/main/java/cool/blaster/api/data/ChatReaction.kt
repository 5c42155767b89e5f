/*
 * Pairs a reaction card with an emotion string, and parcels the card through its own writeToParcel
 * and ChatReactionCard.CREATOR before the emotion.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class ChatReaction(
    val card: ChatReactionCard,
    val emotion: String
) : Data() {
    override fun describeContents(): Int = 0

    /**
     * The card must go first, because createFromParcel reads the card's fields before the emotion
     * string, and the two orders have to line up.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        card.writeToParcel(dest, 0)
        dest.writeString(emotion)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatReaction> = object : Parcelable.Creator<ChatReaction> {
            override fun createFromParcel(source: Parcel): ChatReaction = ChatReaction(
                ChatReactionCard.CREATOR.createFromParcel(source),
                source.readString()!!
            )

            override fun newArray(size: Int): Array<ChatReaction?> = arrayOfNulls(size)
        }
    }
}
