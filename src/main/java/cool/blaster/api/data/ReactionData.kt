/*
 * Carries one reaction: its id, the user and card involved, the chosen emotion name and an
 * optional ReactionsData tally. writeToParcel and createFromParcel must handle the fields in the
 * same order, because Parcel data has no field names.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Данные об эмоции
 */
data class ReactionData(
        val id: Long,
        var user: UserData,
        val card: CardData,
        val emotion: String,
        val emotions: ReactionsData?
) : Data() {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        user.writeToParcel(parcel, 0)
        card.writeToParcel(parcel, 0)
        parcel.writeString(emotion)

        // A leading int of 1 or 0 marks whether the nullable tally follows, and createFromParcel
        // checks that flag before reading it.
        if (emotions != null) {
            parcel.writeInt(1)
            emotions.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<ReactionData> {

        override fun createFromParcel(parcel: Parcel): ReactionData {
            return ReactionData(
                    parcel.readLong(),
                    UserData.CREATOR.createFromParcel(parcel),
                    CardData.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) ReactionsData.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<ReactionData>(size)
    }

    override fun describeContents(): Int = 0
}
