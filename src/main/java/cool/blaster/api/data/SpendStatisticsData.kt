/*
 * Carries the coins-gifted and stars-received totals from JSON, each decoded by AmountAdapter into
 * Amount.Coin or Amount.Star. Both totals travel through a Parcel as two nested parcelables.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import cool.blaster.data.json.adapters.AmountAdapter

data class SpendStatisticsData(
    @SerializedName("coins_gifted")
    @JsonAdapter(AmountAdapter::class)
    val gifted: Amount.Coin = Amount.Coin(0),
    @SerializedName("stars_received")
    @JsonAdapter(AmountAdapter::class)
    val received: Amount.Star = Amount.Star(0)
): Parcelable {
    companion object CREATOR : Parcelable.Creator<SpendStatisticsData> {
        override fun createFromParcel(input: Parcel) = SpendStatisticsData(
            input.readParcelable<Amount.Coin>(Amount.Coin::class.java.classLoader)!!,
            input.readParcelable<Amount.Star>(Amount.Star::class.java.classLoader)!!
        )

        override fun newArray(size: Int): Array<SpendStatisticsData?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(output: Parcel, flags: Int) = with(output) {
        // writeParcelable records the class name before the object, which is why the reads need a
        // class loader and must follow this order.
        writeParcelable(gifted, 0)
        writeParcelable(received, 0)
        Unit
    }
}
