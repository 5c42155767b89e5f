/*
 * Models a placeholder list entry made of an image and an optional string resource id. The image
 * is either a network URL or a drawable resource, and uri turns either one into a single string.
 * writeToParcel stores the image as a nested Parcelable followed by a flagged int, and CREATOR
 * reads them back in that same order.
 */
package cool.blaster.ui.adapter.cards.items

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import cool.blaster.R
import cool.blaster.api.data.ListItem

class PlaceholderListItem(
    val image: Image,
    @StringRes val textResId: Int? = null
) : ListItem() {

    sealed class Image : Parcelable {

        class Net(val url: String) : Image() {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(url)
            }

            companion object CREATOR : Parcelable.Creator<Net> {
                /**
                 * url is a non-null String, so parcels written by writeToParcel always carry a
                 * string and the !! holds.
                 */
                override fun createFromParcel(parcel: Parcel): Net = Net(parcel.readString()!!)

                override fun newArray(size: Int): Array<Net?> = arrayOfNulls(size)
            }

        }

        class Resource(@DrawableRes val resId: Int) : Image() {

            override fun describeContents(): Int = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(resId)
            }

            companion object CREATOR : Parcelable.Creator<Resource> {
                override fun createFromParcel(parcel: Parcel): Resource = Resource(parcel.readInt())

                override fun newArray(size: Int): Array<Resource?> = arrayOfNulls(size)
            }

        }

        val uri: String
            get() = when (this) {
                is Net -> url
                is Resource -> "res:///" + resId
            }

    }

    override fun describeContents(): Int = 0

    override fun getItemViewType(): Int = R.layout.item_profile_empty_placeholder

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable also records the concrete class, so reading can rebuild either a Net or
        // a Resource.
        parcel.writeParcelable(image, flags)
        // A presence flag precedes the optional text resource id.
        if (textResId != null) {
            parcel.writeInt(1)
            parcel.writeInt(textResId)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<PlaceholderListItem> {
        /**
         * Reads must mirror the write order: image, then flag, then id. For example, a null
         * textResId writes 0, so the flag reads 0 and the id comes back null.
         */
        override fun createFromParcel(parcel: Parcel): PlaceholderListItem {
            return PlaceholderListItem(
                parcel.readParcelable(PlaceholderListItem::class.java.classLoader)!!,
                if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<PlaceholderListItem?> {
            return arrayOfNulls(size)
        }
    }

}
