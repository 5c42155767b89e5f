/*
 * Request body that posts a chat text to a stream, tagged with a caller-made UUID.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class StreamMessageRequest(
	@SerializedName("stream_id") val streamId: Long,
	@SerializedName("text") val text: String,
	@SerializedName("random_id") val randomId: UUID
)
