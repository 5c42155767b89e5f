/*
 * Gson-mapped profile fields from a linked external account; birth date and avatar may be null,
 * while name, gender and email are non-null.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

import org.threeten.bp.LocalDate

data class ThirdPartyAccountMetaData(
    @SerializedName("original_name")
    val originalName: String,
    @SerializedName("original_gender")
    val originalGender: Gender,
    @SerializedName("original_birth_date")
    val originalBirthDate: LocalDate?,
    @SerializedName("original_avatar")
    val originalAvatar: String?,
    @SerializedName("email")
    val email: String
)
