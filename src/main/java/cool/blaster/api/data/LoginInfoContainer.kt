/*
 * Holds a signed-in user's auth type, token and profile fields and passes them between Android
 * components as a Parcelable. The secondary constructor rebuilds an instance by reading values in
 * exactly the order writeToParcel writes them, and CREATOR routes unparceling through that
 * constructor.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import org.threeten.bp.LocalDate

data class LoginInfoContainer(
    val authType: String,
    val authToken: String,
    val userId: String,
    val name: String = "",
    val fullname: String = "",
    val gender: Gender = Gender.FEMALE,
    val birthDate: LocalDate,
    val email: String = "",
    val avatarUrl: String = ""
) : Data(),
    Parcelable {
    /**
     * Any null string, or a gender name that is not a Gender constant, throws here instead of
     * producing a partial object.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        Gender.valueOf(parcel.readString()!!),
        parcel.readSerializable() as LocalDate,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(authType)
            writeString(authToken)
            writeString(userId)
            writeString(name)
            writeString(fullname)
            // Gender travels as its constant name and birthDate as a Serializable, so the reads
            // must use valueOf and readSerializable in the same positions.
            writeString(gender.name)
            writeSerializable(birthDate)
            writeString(email)
            writeString(avatarUrl)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as the static field that the Parcelable machinery looks up.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoginInfoContainer> {
            override fun createFromParcel(parcel: Parcel): LoginInfoContainer {
                return LoginInfoContainer(parcel)
            }

            override fun newArray(size: Int): Array<LoginInfoContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
