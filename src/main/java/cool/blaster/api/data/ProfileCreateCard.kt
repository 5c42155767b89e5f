/*
 * Singleton list item for the create-profile card that keeps a single instance when it passes
 * through a Parcel.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import cool.blaster.R

object ProfileCreateCard : ListItem(), Parcelable {
    override fun getItemViewType(): Int = R.layout.item_profile_create_card

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes a marker 1 so that createFromParcel hands back the existing object rather than
        // building a copy.
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * JvmField exposes CREATOR as a static field on the object, which Parcelable lookup requires.
     */
    @JvmField
    val CREATOR = object : Parcelable.Creator<ProfileCreateCard> {
        override fun createFromParcel(`in`: Parcel): ProfileCreateCard? {
            return if (`in`.readInt() != 0)
                ProfileCreateCard
            else null
        }

        override fun newArray(size: Int): Array<ProfileCreateCard?> {
            return arrayOfNulls(size)
        }
    }
}
