/*
 * Holds one country's name, dial code and country code as read from JSON. It derives a flag emoji
 * lazily from the two-letter code, and round-trips through a Parcel by writing and reading the
 * three strings in the same order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CountryDialCode(
        @SerializedName("name")
        val name: String,

        @SerializedName("dial_code")
        val dialCode: String,

        @SerializedName("code")
        val code: String): Data() {

    // Computed from the country code on first access unless set explicitly
    var emoji: String? = null
        get() {
            if (field == null) {
                field = codeToFlagEmoji()
            }
            return field
        }

    /**
     * Maps each letter to regionalBase plus its distance from 'A'. For "us", 'U' is 85, so 85 - 65
     * + 127462 = 127482. Codes whose length is not two, or that contain a non-letter, are returned
     * as given.
     */
    private fun codeToFlagEmoji(): String {
        if (code.length != 2) {
            return code
        }
        val code = code.toUpperCase()
        val regionalBase = 127462
        val capitalAlphabetOffset = 65
        val firstCharCode = code.codePointAt(0)
        val secondCharCode = code.codePointAt(1)
        val firstLetter = firstCharCode - capitalAlphabetOffset + regionalBase
        val secondLetter = secondCharCode - capitalAlphabetOffset + regionalBase
        return if (code[0].isLetter() && code[1].isLetter()) {
            (Character.toChars(firstLetter)
                    .let { String(it) }
                    ) + (Character.toChars((secondLetter))
                .let { String(it) })

        } else {
            this.code
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only these three strings are written, so emoji, even if set explicitly, is recomputed from
     * code after reading. createFromParcel must read in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(dialCode)
        parcel.writeString(code)
    }

    class Creator : Parcelable.Creator<CountryDialCode> {
        override fun createFromParcel(parcel: Parcel): CountryDialCode =
                CountryDialCode(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!
                )

        override fun newArray(size: Int): Array<CountryDialCode?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CountryDialCode> = Creator()
    }
}
