/*
 * Carries a leaderboard reply, made of the caller's optional entry and a list of UserData, and
 * writes it to and reads it from an Android Parcel. writeToParcel writes a presence flag, the user
 * if there is one, a count and then each entry. createFromParcel reads them back in that same
 * order, so any change to one side must be matched on the other.
 */
package cool.blaster.api.method

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.Data
import cool.blaster.api.data.UserData

data class LeaderboardResponse(
    @SerializedName("user")
    val user: UserData?,
    @SerializedName("leaderboard")
    val leaderboard: List<UserData> = emptyList()
) : Data() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LeaderboardResponse> = object : Parcelable.Creator<LeaderboardResponse> {
            override fun createFromParcel(parcel: Parcel): LeaderboardResponse {
                // A non-zero flag means a user record follows and zero means null, matching the 1
                // or 0 written by writeToParcel.
                val user = if (parcel.readInt() != 0) UserData.CREATOR.createFromParcel(parcel) else null
                var count = parcel.readInt()
                val leaderboard = ArrayList<UserData>(count)
                // Reads exactly count entries, so a count of 0 gives an empty list.
                while (count != 0) {
                    leaderboard.add(UserData.CREATOR.createFromParcel(parcel))
                    count--
                }
                return LeaderboardResponse(
                    user = user,
                    leaderboard = leaderboard
                )
            }

            override fun newArray(size: Int): Array<LeaderboardResponse?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading flag tells whether the user is present
        if (user != null) {
            dest.writeInt(1)
            user.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        // The size goes before the entries so that createFromParcel knows how many to read.
        dest.writeInt(leaderboard.size)
        for (data in leaderboard) {
            data.writeToParcel(dest, 0)
        }
    }
}
