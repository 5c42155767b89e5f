package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import cool.blaster.data.json.adapters.AmountAdapter

data class UserBalance(
    @SerializedName("coin")
    @JsonAdapter(AmountAdapter::class)
    val coin: Amount.Coin = Amount.Coin(0),

    @SerializedName("star")
    @JsonAdapter(AmountAdapter::class)
    val star: Amount.Star = Amount.Star(0)
) : Parcelable {

    /**
     * Any currency other than COIN returns the star balance.
     */
    fun getAmountOfCurrency(currency: Amount.Currency): Amount {
        return if (currency == Amount.Currency.COIN) {
            coin
        } else {
            star
        }
    }

    /**
     * Compares the balance in the amount's own currency with the amount's value, e.g. 5 stars
     * against Star(3) gives a positive result.
     */
    operator fun compareTo(amount: Amount): Int {
        val item = when (amount.getCurrency()) {
            Amount.Currency.COIN -> coin
            Amount.Currency.STAR -> star
        }

        return item.getValue().compareTo(amount.getValue())
    }

    override fun describeContents() = 0

    /**
     * Coin is written before star, the order createFromParcel reads them back; change both
     * together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        coin.writeToParcel(dest, 0)
        star.writeToParcel(dest, 0)
    }

    companion object CREATOR : Parcelable.Creator<UserBalance> {
        override fun createFromParcel(parcel: Parcel): UserBalance {
            return UserBalance(Amount.Coin.CREATOR.createFromParcel(parcel), Amount.Star.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<UserBalance?> {
            return arrayOfNulls(size)
        }
    }
}
