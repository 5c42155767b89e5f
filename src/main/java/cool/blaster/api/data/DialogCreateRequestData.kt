/*
 * Gson-mapped user_id and text; text keeps its property name as key.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class DialogCreateRequestData(
        @SerializedName("user_id")
        val userId: Long,
        val text: String
)
