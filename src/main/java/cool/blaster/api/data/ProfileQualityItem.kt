/*
 * List item for a profile quality entry with title and description ints, an icon path, an optional
 * action, and idea and style ints. Whether action is set picks the row layout, and the icon path
 * becomes a density-specific WebP URL on the CDN.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import cool.blaster.R
import cool.blaster.util.roundedDensity

open class ProfileQualityItem(val title: Int, val icon: String, val description: Int = 0, val action: String? = null, val idea: Int = 0, val style: Int = 0) : ListItem(), Parcelable {
    /**
     * Mirrors writeToParcel's order; action is the only string read without a non-null assertion,
     * matching its nullable type.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt()
    ) {
    }

    val iconUrl: String
        get() {
            val type = if (roundedDensity == 1) "" else "@${roundedDensity}x"
            return "https://cdn.media.example${icon.replace(".png", ".webp").replace(".webp", "$type.webp")}"
        }

    /**
     * A non-null action selects the button layout, otherwise the plain item layout is used.
     */
    override fun getItemViewType(): Int = if (action != null) {
            R.layout.profile_quality_btn
        } else {
            R.layout.profile_quality_item
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(title)
        parcel.writeString(icon)
        parcel.writeInt(description)
        parcel.writeString(action)
        parcel.writeInt(idea)
        parcel.writeInt(style)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProfileQualityItem> {
        override fun createFromParcel(parcel: Parcel): ProfileQualityItem {
            return ProfileQualityItem(parcel)
        }

        override fun newArray(size: Int): Array<ProfileQualityItem?> {
            return arrayOfNulls(size)
        }
    }
}
