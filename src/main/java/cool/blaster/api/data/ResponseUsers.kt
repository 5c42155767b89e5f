/*
 * Holds a page of users and a lastInCache flag, and moves them through a Parcel. Gson defaults
 * them to an empty list and false. The parcel holds the user count, then each user's fields, then
 * the flag as an int, and Creator reads them back in that order.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ResponseUsers(
    val users: ArrayList<UserData> = arrayListOf(),
    @SerializedName("lastInCache") val lastInCache: Boolean = false
) : Data() {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<ResponseUsers> {
        override fun createFromParcel(source: Parcel): ResponseUsers {
            var size = source.readInt()
            val users = ArrayList<UserData>(size)
            while (size != 0) {
                users.add(UserData.CREATOR.createFromParcel(source))
                size--
            }
            // The flag comes after every user in the parcel, so it can only be read once the loop
            // ends. Any nonzero int reads as true.
            return ResponseUsers(users, source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<ResponseUsers?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(users.size)
        users.forEach {
            it.writeToParcel(dest, 0)
        }
        // The Boolean is written as 1 or 0 to match the readInt check in Creator.
        dest.writeInt(if (lastInCache) 1 else 0)
    }
}
