/*
 * Gson-mapped task record: wire strings such as "check_in" or "completed" map onto the nested Type
 * and Status enums through their SerializedName annotations, and gradient nests a GradientData
 * object.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class TaskData(
    @SerializedName("id")
    val id: Int,

    @SerializedName("status")
    val status: Status,

    @SerializedName("recharge")
    val recharge: String,

    @SerializedName("amount")
    val amount: Int,

    @SerializedName("type")
    val type: Type,

    @SerializedName("name")
    val name: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("button")
    val button: String?,

    @SerializedName("gradient")
    val gradient: GradientData
) {

    /**
     * Each constant matches exactly one wire string, which Gson compares against the annotated
     * name rather than the constant name.
     */
    enum class Type {
        @SerializedName("sharing_instagram")
        SHARING_INSTAGRAM,
        @SerializedName("check_in")
        CHECK_IN
    }

    enum class Status {
        @SerializedName("available")
        AVAILABLE,
        @SerializedName("inactive")
        INACTIVE,
        @SerializedName("completed")
        COMPLETED
    }

}
