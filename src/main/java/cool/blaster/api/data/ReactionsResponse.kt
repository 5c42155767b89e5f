/*
 * Pairs a total count with a list of ReactionData and moves both through a Parcel. count is stored
 * separately and need not equal the list length.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Содержит список эмоций и их общее количество
 */
data class ReactionsResponse(val count: Int, val reactions: ArrayList<ReactionData>) : Data() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        // The list length is written first so createFromParcel knows how many ReactionData records
        // to read back.
        parcel.writeInt(reactions.size)
        reactions.forEach { it.writeToParcel(parcel, 0) }
    }

    companion object CREATOR : Parcelable.Creator<ReactionsResponse> {
        override fun createFromParcel(parcel: Parcel): ReactionsResponse {
            val count = parcel.readInt()
            val size = parcel.readInt()
            val users = ArrayList<ReactionData>(size).apply {
                repeat(size) { this.add(ReactionData.CREATOR.createFromParcel(parcel)) }
            }

            return ReactionsResponse(count, users)
        }

        override fun newArray(size: Int) = arrayOfNulls<ReactionsResponse>(size)
    }

    override fun describeContents(): Int = 0
}
