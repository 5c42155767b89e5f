/*
 * Models a user profile parsed from JSON. Its helpers turn the raw numeric and string fields into
 * a photo flag, a birth date, a display name and a gender.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

open class VKUser(
        @SerializedName("id")
        val id: Int,

        @SerializedName("first_name")
        val firstName: String,

        @SerializedName("last_name")
        val lastName: String?,

        @SerializedName("sex")
        val sex: Int,

        @SerializedName("bdate")
        val _birthDate: String?,

        @SerializedName("email")
        var email: String?,

        @SerializedName("has_photo")
        val hasPhoto: Int,

        @SerializedName("photo_max")
        val photo: String?
) {

    fun hasPhoto(): Boolean = hasPhoto == 1

    /**
     * A missing or empty date gives today minus 18 years. A day and month only, such as "5.3", is
     * completed with the current year minus 18. Anything that still fails to parse gives null.
     */
    fun getBirthDate(): LocalDate? {
        if (_birthDate.isNullOrEmpty()) {
            return LocalDate.now().minusYears(18)
        }
        return try {
            LocalDate.parse(_birthDate, DateTimeFormatter.ofPattern("d.M.yyyy"))
        } catch (e: DateTimeParseException) {
            try {
                LocalDate.parse("$_birthDate.${LocalDate.now().year - 18}", DateTimeFormatter.ofPattern("d.M.yyyy"))
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    fun getFullname(): String {
        // An empty, non-null last name still adds a trailing space.
        return if (lastName == null) firstName else "$firstName $lastName"
    }

    fun getGender(): Gender {
        // Only 2 maps to MALE, and 0, 1 or any other value gives FEMALE.
        return when (sex) {
            2 -> Gender.MALE
            else -> Gender.FEMALE
        }
    }
}
