/*
 * Gson model of one notification: its kind, creation time, the users involved, a seen flag and an
 * optional chat reaction card.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDateTime

data class NotificationData(@SerializedName("id") val id: String,
                            @SerializedName("type") val type: Type,
                            @SerializedName("create_at") val createAt: LocalDateTime,
                            @SerializedName("users") val users: List<UserData>,
                            @SerializedName("is_seen") val isSeen: Boolean,
                            @SerializedName("card") val card: ChatReactionCard?) {
  /**
   * Maps server value subscribe to FOLLOW and like to LIKE.
   */
  enum class Type {
    @SerializedName("subscribe")
    FOLLOW,
    @SerializedName("like")
    LIKE,
  }
}
