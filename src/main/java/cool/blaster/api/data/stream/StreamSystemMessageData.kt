/*
 * Gson-mapped system message for a stream, optionally tied to a user. Text colour comes as a
 * string, but background colour comes as an integer.
 */
package cool.blaster.api.data.stream

import com.google.gson.annotations.SerializedName
import cool.blaster.api.data.UserData

data class StreamSystemMessageData(
	@SerializedName("id") val id: Long,
	@SerializedName("stream_id") val streamId: Long,
	@SerializedName("text") val text: String,
	@SerializedName("user") val user: UserData?,
	@SerializedName("text_color") val textColor: String?,
	@SerializedName("bg_color") val backgroundColor: Int?,
	@SerializedName("icon") val iconUrl: String?,
	@SerializedName("style") val style: String?,
	@SerializedName("type") val type: String?
) {
	/**
	 * Known values of the type field. Since type is a plain nullable String, any other value still
	 * deserializes.
	 */
	companion object {
		const val TYPE_LIKES_ACHIEVED = "likes_achieved"
		const val TYPE_WELCOME = "welcome_text"
		const val TYPE_USER_LIKES_ACHIEVED = "user_likes_achieved"
		const val TYPE_USER_JOIN = "user_join"
	}
}
