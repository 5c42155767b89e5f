/*
 * Gson-mapped config payload holding an optional CDN string and a list of available stream likes.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ConfigResponse(
    @SerializedName("cdn") val cdn: String? = null,
    @SerializedName("available_stream_likes") val availableStreamLikes: List<String> = emptyList(),
) : Data()
