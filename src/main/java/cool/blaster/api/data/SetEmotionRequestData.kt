/*
 * Request body that names a user, a card and an emotion String marked with EmotionTypeDef.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

class SetEmotionRequestData(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("card_id") val cardId: Long,
    @EmotionData.EmotionType.EmotionTypeDef val emotion: String,
)
