/*
 * User profile parsed by Gson, with derived properties that turn the raw gender and birthday
 * strings into typed values.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class FBUserData(
        @SerializedName("id") val id: Long,
        @SerializedName("first_name") val firstName: String?,
        @SerializedName("name") val name: String?,
        @SerializedName("birthday") private val _birthday: String?,
        @SerializedName("gender") private val rawGender: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("picture") val picture: Picture?
) {
        /**
         * Only the exact string male gives MALE; null or any other value gives FEMALE.
         */
        val gender: Gender
          get() = when (rawGender) {
                  "male" -> Gender.MALE
                  else -> Gender.FEMALE
          }

        val birthDate: LocalDate?
                get() {
                        // A missing or empty birthday falls back to eighteen years before today
                        // rather than to null.
                        if (_birthday.isNullOrEmpty()) return LocalDate.now().minusYears(18)
                        return try {
                                // Expects month/day/year with a two-digit month and day; any value
                                // that fails to parse yields null.
                                LocalDate.parse(_birthday, DateTimeFormatter.ofPattern("MM/dd/yyyy"))
                        } catch (e: Exception) {
                                null
                        }
                }

        /**
         * Mirrors the nested picture.data.url JSON shape.
         */
        data class Picture(@SerializedName("data") val data: Data) {
                data class Data(@SerializedName("url") val url: String)
        }
}
