/*
 * Holds a user's coin and star balances, which AmountAdapter reads from JSON and which are passed
 * between components as a Parcelable. Callers pick or compare the balance that matches an Amount's
 * currency. The parcel methods write coin and then star, and read them back in that same order.
 */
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
     * Compares the balance in the amount's currency against the amount's value, so a coin balance
     * of 50 checked against a 30-coin price gives a positive result.
     */
    operator fun compareTo(amount: Amount): Int {
        val item = when (amount.currency) {
            Amount.Currency.COIN -> coin
            Amount.Currency.STAR -> star
        }

        return item.value.compareTo(amount.value)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(coin, 0)
        dest.writeParcelable(star, 0)
    }

    companion object CREATOR : Parcelable.Creator<UserBalance> {
        override fun createFromParcel(parcel: Parcel): UserBalance {
            return UserBalance(parcel.readParcelable(Amount.Coin::class.java.classLoader)!!, parcel.readParcelable(Amount.Star::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<UserBalance?> {
            return arrayOfNulls(size)
        }
    }
}
