/*
 * Sign-up request body for Gson. It holds profile fields, sign-up method data and interested
 * genders, with snake_case keys set by SerializedName.
 */
package cool.blaster.api.data

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import cool.blaster.data.json.adapters.InterestedGendersAdapter

import org.threeten.bp.LocalDate

/**
 * Optional fields default to null. interestedGenders is serialized by InterestedGendersAdapter
 * rather than Gson's default Set handling.
 */
class SignUpRequestData(
    val name: String,
    @SerializedName("birth_date") val birthDate: LocalDate?,
    val gender: Gender,
    @SerializedName("social_network_type") val socialNetworkType: String,
    val token: String? = null,
    @SerializedName("social_id") val socialId: String? = null,
    @SerializedName("meta_data") val meta: ThirdPartyAccountMetaData? = null,
    @SerializedName("phone_code_hash") val phoneCodeHash: String? = null,
    @JsonAdapter(InterestedGendersAdapter::class)
    @SerializedName("search_gender") val interestedGenders: Set<Gender>
)
