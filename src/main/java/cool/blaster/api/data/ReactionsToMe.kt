/*
 * Keeps a total plus lists of emotion names and image strings. In the Parcel they are written as
 * the total, then each list as its length followed by its strings.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Статистика эмоций, оставленных ко мне
 */
data class ReactionsToMe(
        var total: Int = 0,
        val emotions: ArrayList<String> = arrayListOf(),
        val images: ArrayList<String> = arrayListOf()
) : Data() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(total)
        // Each list is prefixed by its size, and the reader must consume emotions before images,
        // or the strings land in the wrong list.
        parcel.writeInt(emotions.size)
        emotions.forEach { parcel.writeString(it) }
        parcel.writeInt(images.size)
        images.forEach { parcel.writeString(it) }
    }

    companion object CREATOR : Parcelable.Creator<ReactionsToMe> {
        override fun createFromParcel(parcel: Parcel): ReactionsToMe {
            val total = parcel.readInt()

            val emotionsSize = parcel.readInt()
            val emotions = ArrayList<String>(emotionsSize).apply {
                repeat(emotionsSize) { this.add(parcel.readString()) }
            }

            val imagesSize = parcel.readInt()
            val images = ArrayList<String>(imagesSize).apply {
                repeat(imagesSize) { this.add(parcel.readString()) }
            }

            return ReactionsToMe(total, emotions, images)
        }

        override fun newArray(size: Int) = arrayOfNulls<ReactionsToMe>(size)
    }

    override fun describeContents(): Int = 0
}
