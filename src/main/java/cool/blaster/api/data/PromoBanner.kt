/*
 * Promotional banner model that Gson can fill with defaults for any missing field, and that is
 * parcelled for passing between components. Its optional meta object is written inside the same
 * parcel behind a presence flag, so the reader and writer must agree on both field order and flag
 * placement.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class PromoBanner(
        val id: Long = 0L,
        val type: String = "",
        val meta: InterviewItemMeta? = null,
        val image: String? = null,
        val title: String? = null,
        val description: String? = null,
        @SerializedName("icon_url") val iconUrl: String? = null,
        val text: String? = null,
        val style: String? = null
) : Data(), Parcelable {
    /**
     * Follows writeToParcel's order, and the flag int decides whether InterviewItemMeta's creator
     * consumes the bytes that follow. The flag must therefore come before meta's own data.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            if (parcel.readInt() != 0) InterviewItemMeta.CREATOR.createFromParcel(parcel) else null,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(type)
        // let returns writeToParcel's Unit result, which is never null, so the elvis branch runs
        // only when meta is null. A present meta writes 1 followed by its own fields, and an
        // absent one writes just 0.
        meta?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(image)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(iconUrl)
        parcel.writeString(text)
        parcel.writeString(style)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PromoBanner> {
        override fun createFromParcel(parcel: Parcel): PromoBanner {
            return PromoBanner(parcel)
        }

        override fun newArray(size: Int): Array<PromoBanner?> {
            return arrayOfNulls(size)
        }
    }
}
