/*
 * A sealed set of feed row types that a list can hold, each implementing Parcelable by hand and
 * returning a layout resource as its view type. User and Challenge carry a UserData and write only
 * that user to the parcel, reading it back through UserData.CREATOR. NativeAd carries only a
 * creation timestamp. For each type, createFromParcel must read fields in the same order that
 * writeToParcel wrote them.
 */
package cool.blaster.ui.feed

import android.os.Parcel
import android.os.Parcelable
import cool.blaster.R
import cool.blaster.api.data.ListItem
import cool.blaster.api.data.UserData
import cool.blaster.util.ts

/**
 * The private constructor means only the nested classes below can extend FeedListItem, so a when
 * over it has exactly three cases to cover.
 */
sealed class FeedListItem private constructor() : ListItem() {

    class User(val user: UserData) : FeedListItem() {

        override fun getItemViewType(): Int {
            // The layout id is the view type, so an adapter can inflate it directly and tell rows
            // apart by it.
            return R.layout.item_feed_card
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The flags argument is ignored and 0 is passed on. The parcel holds nothing but the
            // user's own fields, which createFromParcel reads back through UserData.CREATOR.
            user.writeToParcel(dest, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<User> {
                override fun createFromParcel(parcel: Parcel): User {
                    return User(UserData.CREATOR.createFromParcel(parcel))
                }

                override fun newArray(size: Int): Array<User?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class Challenge(val user: UserData) : FeedListItem(){

        override fun getItemViewType(): Int {
            return R.layout.item_card_challenge
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            user.writeToParcel(dest, 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Challenge> {
                override fun createFromParcel(parcel: Parcel): Challenge {
                    return Challenge(UserData.CREATOR.createFromParcel(parcel))
                }

                override fun newArray(size: Int): Array<Challenge?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * createdAt is stamped with ts() only when built in code. When restored from a parcel, the
     * stored value is passed in instead, so the item keeps its first timestamp.
     */
    class NativeAd(val createdAt: Long = ts()): FeedListItem(){

        override fun getItemViewType(): Int {
            return R.layout.item_feed_native_ad
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(createdAt)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NativeAd> {
                override fun createFromParcel(parcel: Parcel): NativeAd {
                    return NativeAd(parcel.readLong())
                }

                override fun newArray(size: Int): Array<NativeAd?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
