/*
 * Defines the rows of the profile edit list as a sealed family of parcelable items, so a list of
 * rows can be written into a Parcel and rebuilt later. Each row type writes its fields in a fixed
 * order in writeToParcel, and its private Parcel constructor reads them back in that same order.
 * The CREATOR companion of each class calls that constructor. Rows report a layout resource id
 * from getItemViewType, and those with a tap target carry an action string. HeaderItem nests other
 * ListItem rows, and two row kinds carry an Image, which is itself a sealed parcelable with a URL
 * form and a resource form.
 */
package cool.blaster.ui.profile.edit

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import cool.blaster.R
import cool.blaster.api.data.ListItem

sealed class ProfileListItem : ListItem() {

    /**
     * Defaults to null. HeaderItem keeps that default, while the other three row types override it
     * with a constructor value that may itself be null.
     */
    open val action: String? = null

    /**
     * Holds nested rows. On write it stores the count followed by each card, so the reader knows
     * how many parcelables to pull back; for example, three cards give the int 3 and then three
     * parcelables.
     */
    class HeaderItem(val cards: List<ListItem>) : ProfileListItem() {

        // Entries read as null are kept in the list as they are
        @Suppress("UNCHECKED_CAST")
        private constructor(parcel: Parcel) : this(mutableListOf<ListItem?>().also { list ->
            repeat(parcel.readInt()) {
                list.add(parcel.readParcelable(HeaderItem::class.java.classLoader))
            }
        } as List<ListItem>)

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The layout id doubles as the view type, so each row kind maps to its own layout.
         */
        override fun getItemViewType(): Int = R.layout.item_edit_profile_header

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The count must come first, because the Parcel constructor reads it before looping
            // over the cards.
            parcel.writeInt(cards.size)
            cards.forEach { card ->
                parcel.writeParcelable(card, flags)
            }
        }

        companion object CREATOR : Parcelable.Creator<HeaderItem> {
            override fun createFromParcel(parcel: Parcel): HeaderItem {
                return HeaderItem(parcel)
            }

            override fun newArray(size: Int): Array<HeaderItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    class SummaryItem(
        val title: CharSequence,
        val subtitle: CharSequence,
        override val action: String?
    ) : ProfileListItem() {

        /**
         * Reads title, subtitle and action in exactly the order writeToParcel writes them.
         * Changing the order on one side without the other shifts every field that follows.
         */
        private constructor(parcel: Parcel) : this(
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
            parcel.readString()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun getItemViewType(): Int = R.layout.item_edit_profile_summary

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // TextUtils writes the CharSequence together with its parcelable spans, which
            // CHAR_SEQUENCE_CREATOR restores on read.
            TextUtils.writeToParcel(title, parcel, 0)
            TextUtils.writeToParcel(subtitle, parcel, 0)
            // action may be null, and writeString and readString carry a null value through.
            parcel.writeString(action)
        }

        companion object CREATOR : Parcelable.Creator<SummaryItem> {
            override fun createFromParcel(parcel: Parcel): SummaryItem {
                return SummaryItem(parcel)
            }

            override fun newArray(size: Int): Array<SummaryItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    class PrimaryItem(
        val image: Image,
        val title: CharSequence,
        val subtitle: CharSequence,
        val isWarning: Boolean = false,
        override val action: String?
    ) : ProfileListItem() {

        /**
         * Field order here mirrors writeToParcel: image, title, subtitle, warning flag, action.
         * The image is a non-null property when written, so the read side asserts non-null.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(PrimaryItem::class.java.classLoader)!!,
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
            parcel.readInt() != 0,
            parcel.readString()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun getItemViewType(): Int = R.layout.item_edit_profile_primary

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeParcelable records the concrete Image class ahead of its fields, so
            // readParcelable can choose the UrlImage or ResourceImage creator.
            parcel.writeParcelable(image, flags)
            TextUtils.writeToParcel(title, parcel, 0)
            TextUtils.writeToParcel(subtitle, parcel, 0)
            // The flag is stored as the int 1 or 0 and read back as readInt() != 0; for example,
            // true writes 1, which reads back as true.
            parcel.writeInt(if (isWarning) 1 else 0)
            parcel.writeString(action)
        }

        companion object CREATOR : Parcelable.Creator<PrimaryItem> {
            override fun createFromParcel(parcel: Parcel): PrimaryItem {
                return PrimaryItem(parcel)
            }

            override fun newArray(size: Int): Array<PrimaryItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    class SecondaryItem(
        val image: Image,
        val title: CharSequence,
        override val action: String?
    ) : ProfileListItem() {

        /**
         * Reads image, title and action in the order writeToParcel writes them. The image assert
         * holds because image is written from a non-null property.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(SecondaryItem::class.java.classLoader)!!,
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel),
            parcel.readString()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun getItemViewType(): Int = R.layout.item_edit_profile_secondary

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(image, flags)
            TextUtils.writeToParcel(title, parcel, 0)
            parcel.writeString(action)
        }

        companion object CREATOR : Parcelable.Creator<SecondaryItem> {
            override fun createFromParcel(parcel: Parcel): SecondaryItem {
                return SecondaryItem(parcel)
            }

            override fun newArray(size: Int): Array<SecondaryItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Each subclass writes only its own single field. Which subclass to rebuild comes from the
     * class name that writeParcelable stores alongside it.
     */
    sealed class Image : Parcelable {

        data class UrlImage(val url: String) : Image() {

            /**
             * url is non-null when written, so the read asserts it.
             */
            private constructor(parcel: Parcel) : this(parcel.readString()!!)

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(url)
            }

            companion object CREATOR : Parcelable.Creator<UrlImage> {
                override fun createFromParcel(parcel: Parcel): UrlImage {
                    return UrlImage(parcel)
                }

                override fun newArray(size: Int): Array<UrlImage?> {
                    return arrayOfNulls(size)
                }
            }
        }

        data class ResourceImage(val resId: Int) : Image() {

            private constructor(parcel: Parcel) : this(parcel.readInt())

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(resId)
            }

            companion object CREATOR : Parcelable.Creator<ResourceImage> {
                override fun createFromParcel(parcel: Parcel): ResourceImage {
                    return ResourceImage(parcel)
                }

                override fun newArray(size: Int): Array<ResourceImage?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
