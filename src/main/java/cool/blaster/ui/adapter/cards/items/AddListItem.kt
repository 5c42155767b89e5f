/*
 * Defines two stateless add entries, Card and Video, as singleton subtypes of ListItem. Each
 * writes one int when parcelled and reads back its own instance, and both report the same layout
 * as their view type.
 */
package cool.blaster.ui.adapter.cards.items

import android.os.Parcel
import android.os.Parcelable

import cool.blaster.R
import cool.blaster.api.data.ListItem

sealed class AddListItem : ListItem() {

    // Parcelled as a presence flag only; unparcelling yields the singleton.
    object Card : AddListItem() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Card> = object : Parcelable.Creator<Card> {
            // writeToParcel always writes 1, so a round trip returns Card; a 0 yields null.
            override fun createFromParcel(parcel: Parcel): Card? = if (parcel.readInt() != 0) Card else null

            override fun newArray(size: Int): Array<Card?> = arrayOfNulls(size)
        }
    }

    // Parcelled as a presence flag only; unparcelling yields the singleton.
    object Video : AddListItem() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
            override fun createFromParcel(parcel: Parcel): Video? = if (parcel.readInt() != 0) Video else null

            override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
        }
    }

    /**
     * Card and Video share this value, so view type alone cannot tell them apart.
     */
    override fun getItemViewType(): Int = R.layout.item_profile_create_card

}
