/*
 * Holds a response's ideas and promo banners, and parcels each list as its size followed by its
 * elements. The Parcel constructor reads them back in the same order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

class IdeasResponse(
    val ideas: ArrayList<Idea> = arrayListOf(),
    val banners: ArrayList<PromoBanner> = arrayListOf()
) : Data() {
    /**
     * Ideas are read with readParcelable to match writeParcelable, which stores each element's
     * class name. Banners are read directly through PromoBanner.CREATOR because their
     * writeToParcel writes no class name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { size ->
            ArrayList<Idea>(size).apply {
                repeat(size) {
                    add(parcel.readParcelable<Idea>(IdeasResponse::class.java.classLoader)!!)
                }
            }
        },
        parcel.readInt().let { size ->
            ArrayList<PromoBanner>(size).apply {
                repeat(size) {
                    add(PromoBanner.CREATOR.createFromParcel(parcel))
                }
            }
        }
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ideas.size)
        ideas.forEach {
            parcel.writeParcelable(it, flags)
        }
        parcel.writeInt(banners.size)
        banners.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    class Creator : Parcelable.Creator<IdeasResponse> {
        override fun createFromParcel(parcel: Parcel): IdeasResponse {
            return IdeasResponse(parcel)
        }

        override fun newArray(size: Int): Array<IdeasResponse?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IdeasResponse> = Creator()
    }
}
