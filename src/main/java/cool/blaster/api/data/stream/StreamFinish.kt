/*
 * Holds the end-of-stream summary read from JSON by its Gson key names and flattens it into an
 * Android Parcel and back. writeToParcel writes the scalars in a fixed order and each list as an
 * int count followed by its elements, which the nested Like, Achievement and Gift classes write
 * inline. CREATOR reads the same sequence back and calls the nested CREATORs once for each counted
 * element. The write and read sides must therefore change together, field for field and type for
 * type, or every later value is misread.
 */
package cool.blaster.api.data.stream

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.Data

data class StreamFinish(
    @SerializedName("likes")
    val likes: List<Like> = emptyList(),

    @SerializedName("total_likes")
    val totalLikes: Int = 0,

    @SerializedName("achievements")
    val achievements: List<Achievement> = emptyList(),

    @SerializedName("duration")
    val duration: Int = 0,

    @SerializedName("total_gifts")
    val totalGifts: Int = 0,

    @SerializedName("total_stars")
    val totalStars: Float = 0F,

    @SerializedName("gifts")
    val gifts: List<Gift> = emptyList(),

    @SerializedName("total_users")
    val totalUsers: Int = 0,

    @SerializedName("user_avatars")
    val userAvatars: List<String> = emptyList(),

    @SerializedName("reason")
    val reason: String? = null
) : Data() {

    /**
     * One reaction entry pairing an emoji string with a count, parcelled as a string followed by
     * an int.
     */
    data class Like(
        @SerializedName("emoji")
        val emoji: String,

        @SerializedName("amount")
        val amount: Int = 0
    ) : Data() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Like> = object : Parcelable.Creator<Like> {
                override fun createFromParcel(parcel: Parcel): Like {
                    // Reads in the order writeToParcel writes, string then int; the cast expects a
                    // non-null string, which the non-null emoji field supplies on the write side.
                    return Like(
                        parcel.readString() as String,
                        parcel.readInt()
                    )
                }

                // Lets Parcel build typed arrays; every slot starts as null until filled by the
                // caller.
                override fun newArray(size: Int): Array<Like?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(emoji)
            parcel.writeInt(amount)
        }

        /**
         * Zero signals that the flattened data carries no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Achievement entry made of two non-null strings, parcelled text first and type second.
     */
    data class Achievement(
        @SerializedName("text")
        val text: String,

        @SerializedName("type")
        val type: String
    ) : Data() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Achievement> =
                object : Parcelable.Creator<Achievement> {
                    override fun createFromParcel(parcel: Parcel): Achievement {
                        // Two string reads in write order; swapping them would silently exchange
                        // text and type.
                        return Achievement(
                            parcel.readString() as String,
                            parcel.readString() as String
                        )
                    }

                    override fun newArray(size: Int): Array<Achievement?> {
                        return arrayOfNulls(size)
                    }
                }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(text)
            parcel.writeString(type)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Gift entry pairing a url string with a count, parcelled like Like as a string then an int.
     */
    data class Gift(
        @SerializedName("url")
        val url: String,

        @SerializedName("amount")
        val amount: Int = 0
    ) : Data() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Gift> = object : Parcelable.Creator<Gift> {
                override fun createFromParcel(parcel: Parcel): Gift {
                    return Gift(
                        parcel.readString() as String,
                        parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<Gift?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeInt(amount)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamFinish> = object : Parcelable.Creator<StreamFinish> {
            override fun createFromParcel(parcel: Parcel): StreamFinish {
                // Each list was written as its size followed by that many inline elements, so the
                // count read here decides how many nested reads follow. For example, a count of 2
                // consumes two string/int pairs before totalLikes is read.
                val likes = ArrayList<Like>()

                repeat(parcel.readInt()) {
                    likes.add(Like.CREATOR.createFromParcel(parcel))
                }

                val totalLikes = parcel.readInt()

                val achievements = ArrayList<Achievement>()

                repeat(parcel.readInt()) {
                    achievements.add(Achievement.CREATOR.createFromParcel(parcel))
                }

                val duration = parcel.readInt()
                val totalGifts = parcel.readInt()
                // Read as a float to match writeFloat; reading an int here would shift every later
                // field.
                val totalStars = parcel.readFloat()

                val gifts = ArrayList<Gift>()

                repeat(parcel.readInt()) {
                    gifts.add(Gift.CREATOR.createFromParcel(parcel))
                }

                val totalUsers = parcel.readInt()
                // Pairs with writeStringList, which stores its own length ahead of the strings.
                val userAvatars = parcel.createStringArrayList()
                // readString returns null when null was written, so an absent reason round-trips
                // as null.
                val reason = parcel.readString()

                return StreamFinish(
                    likes,
                    totalLikes,
                    achievements,
                    duration,
                    totalGifts,
                    totalStars,
                    gifts,
                    totalUsers,
                    userAvatars,
                    reason
                )
            }

            override fun newArray(size: Int): Array<StreamFinish?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size goes first so the reader knows how many Like records to consume; nested entries
        // get flags 0.
        parcel.writeInt(likes.size)

        likes.forEach { like ->
            like.writeToParcel(parcel, 0)
        }

        parcel.writeInt(totalLikes)
        parcel.writeInt(achievements.size)

        achievements.forEach { achievement ->
            achievement.writeToParcel(parcel, 0)
        }

        parcel.writeInt(duration)
        parcel.writeInt(totalGifts)
        // Written as a float because totalStars is a Float and the reader uses readFloat at this
        // position.
        parcel.writeFloat(totalStars)
        parcel.writeInt(gifts.size)

        gifts.forEach { gift ->
            gift.writeToParcel(parcel, 0)
        }

        parcel.writeInt(totalUsers)
        // The avatar list carries its own length, so no separate count is written here.
        parcel.writeStringList(userAvatars)
        parcel.writeString(reason)
    }

    override fun describeContents(): Int {
        return 0
    }
}
