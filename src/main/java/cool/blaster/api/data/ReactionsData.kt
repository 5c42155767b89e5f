/*
 * Holds counts for seven fixed emotions and ranks them by count, caching the ranked list on first
 * use. getSortedReactions either returns that cache or copies a prefix of it. count and
 * firstEmotion are derived from the counts, and the Parcel methods move the seven ints in
 * constructor order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.min

/**
 * Данные об эмоции
 */
class ReactionsData(
        val cry: Int = 0,
        val mmm: Int = 0,
        val wow: Int = 0,
        val love: Int = 0,
        val angry: Int = 0,
        val laugh: Int = 0,
        val dislike: Int = 0
) : Data() {
    @Volatile
    private lateinit var sortedReactions: ArrayList<Pair<String, Int>>

    fun getSortedReactions(count: Int = -1, removeZero: Boolean = true): ArrayList<Pair<String, Int>> {
        // The cache is filled once, which holds because every count is a val and cannot change
        // after construction.
        if (!::sortedReactions.isInitialized) {
            sortedReactions = arrayListOf(
                    Pair("cry", cry),
                    Pair("mmm", mmm),
                    Pair("wow", wow),
                    Pair("love", love),
                    Pair("angry", angry),
                    Pair("laugh", laugh),
                    Pair("dislike", dislike)
            )

            if (sortedReactions.size > 1) {
                // The sort is stable, so equal counts keep declaration order: with wow 3 and love
                // 3, wow comes first.
                sortedReactions.sortByDescending { it.second }
            }
        }

        if (count != -1) {
            // A count above seven is capped at seven, while a negative count other than -1 reaches
            // the ArrayList constructor and throws.
            val realCount = min(count, sortedReactions.size)
            val localList = ArrayList<Pair<String, Int>>(realCount)

            for (i in 0 until min(count, sortedReactions.size)) {
                if (removeZero || sortedReactions[i].second > 0)
                    localList.add(sortedReactions[i])
            }

            localList.trimToSize()

            return localList
        }

        // With count -1 the cached list itself is returned, not a copy.
        return sortedReactions
    }

    val count: Int
        get() = cry + mmm + wow + love + angry + laugh + dislike

    val firstEmotion: String
        get() = getSortedReactions(1, false).firstOrNull()?.first ?: "love"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cry)
        parcel.writeInt(mmm)
        parcel.writeInt(wow)
        parcel.writeInt(love)
        parcel.writeInt(angry)
        parcel.writeInt(laugh)
        parcel.writeInt(dislike)
    }

    companion object CREATOR : Parcelable.Creator<ReactionsData> {
        override fun createFromParcel(parcel: Parcel): ReactionsData {
            return ReactionsData(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<ReactionsData>(size)
    }

    override fun describeContents(): Int = 0
}
