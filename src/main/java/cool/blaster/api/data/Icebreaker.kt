/*
 * Maps one icebreaker from JSON as an id, a priority and its title strings.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class Icebreaker(
    @SerializedName("id")
    val id: Long,
    @SerializedName("priority")
    val priority: Int,
    @SerializedName("titles")
    val titles: List<String>
)
