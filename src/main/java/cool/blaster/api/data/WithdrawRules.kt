/*
 * Holds withdrawal rules that Gson decodes from snake_case JSON keys, and passes them between
 * Android components as a Parcelable. writeToParcel and the nested Creator must agree on field
 * order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class WithdrawRules(
    @SerializedName("min_withdraw_amount") val minWithDrawAmount: Int,
    @SerializedName("rate") val rate: Float,
    @SerializedName("currency_mask") val currencyMask: String,
    @SerializedName("currency") val currency: String
) : Data() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(minWithDrawAmount)
            writeFloat(rate)
            writeString(currencyMask)
            writeString(currency)
        }
    }

    class Creator : Parcelable.Creator<WithdrawRules> {
        override fun createFromParcel(parcel: Parcel): WithdrawRules =
            WithdrawRules(parcel.readInt(), parcel.readFloat(), parcel.readString()!!, parcel.readString()!!)
        override fun newArray(size: Int): Array<WithdrawRules?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WithdrawRules> = Creator()
    }
}
