/*
 * Gson-mapped snapshot of a stream's likes: the total, emoji strings, a counter and an interval in
 * milliseconds.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName

data class StreamLikesData(
	@SerializedName("stream_id") val streamId: Long,
	@SerializedName("total_likes") val likesCount: Int,
	@SerializedName("emojis") val emojis: List<String>,
	@SerializedName("counter") val counter: Int,
	@SerializedName("interval_ms") val intervalMs: Long
)
