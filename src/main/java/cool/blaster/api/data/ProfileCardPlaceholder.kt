/*
 * List item for an empty-profile placeholder holding two Int values, text and image, which are
 * parcelled as two ints in that order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import cool.blaster.R

class ProfileCardPlaceholder(val text: Int, val image: Int) : ListItem(), Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt()) {
    }

    /**
     * The layout resource id itself serves as the view type, so every item that returns this
     * layout shares one view type.
     */
    override fun getItemViewType(): Int = R.layout.item_profile_empty_placeholder

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(text)
        parcel.writeInt(image)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProfileCardPlaceholder> {
        override fun createFromParcel(parcel: Parcel): ProfileCardPlaceholder {
            return ProfileCardPlaceholder(parcel)
        }

        override fun newArray(size: Int): Array<ProfileCardPlaceholder?> {
            return arrayOfNulls(size)
        }
    }
}
