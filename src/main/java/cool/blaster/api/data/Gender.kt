/*
 * Two-value gender enum that Gson maps from the lowercase JSON strings "male" and "female".
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

enum class Gender {
    @SerializedName("male")
    MALE,

    @SerializedName("female")
    FEMALE;

    /**
     * Returns the other constant.
     */
    fun opposite() = when (this) {
        MALE -> FEMALE
        FEMALE -> MALE
    }
}
