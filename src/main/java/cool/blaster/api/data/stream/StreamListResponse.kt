/*
 * Gson-mapped response with banners and streams, each defaulting to an empty list.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

data class StreamListResponse(
    @SerializedName("banners") val banners: List<StreamBanner> = emptyList(),
    @SerializedName("streams") val streams: List<StreamData> = emptyList()
)
