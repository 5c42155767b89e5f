/*
 * Represents an integer amount in coin or star currency as a sealed Parcelable hierarchy. The
 * factory picks the subclass from the currency, subtraction keeps that currency, and equality
 * compares currency and value.
 */
package cool.blaster.api.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

sealed class Amount : Parcelable {

    abstract val value: Int
    abstract val currency: Currency

    enum class Currency {
        /**
         * SerializedName makes Gson read and write the lowercase names for these constants.
         */
        @SerializedName("coin")
        COIN,
        @SerializedName("star")
        STAR
    }

    companion object {
        fun ofCurrency(value: Int, currency: Currency) = when (currency) {
            Currency.COIN -> Coin(value)
            Currency.STAR -> Star(value)
        }
    }

    fun isCoin() = currency == Currency.COIN
    fun isStar() = currency == Currency.STAR

    operator fun minus(amount: Amount): Amount {
        // Mixing currencies throws IllegalStateException. Coin(10) - Coin(3) gives Coin(7), and
        // nothing stops the result from going negative.
        if (currency != amount.currency) error("different currency!")
        return ofCurrency(value - amount.value, currency)
    }

    /**
     * Compares only the value, so Star(5) > 3 is true whatever the currency.
     */
    operator fun compareTo(raw: Int): Int {
        return value.compareTo(raw)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Amount) return false
        return currency == other.currency && value == other.value
    }

    @Parcelize
    data class Coin(override val value: Int) : Amount() {
        override val currency: Currency
            get() = Currency.COIN
    }

    @Parcelize
    data class Star(override val value: Int) : Amount() {
        override val currency: Currency
            get() = Currency.STAR
    }
}
