/*
 * Parcelable record of a user's emotion on a card. SerializedName maps the snake_case JSON keys,
 * and every field except userId is mutable.
 */
package cool.blaster.api.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
class CachedEmotion(
    @SerializedName("user_id")
    val userId: Long,
    @SerializedName("card_id")
    var cardId: Long,
    var emotion: String,
    var type: String,
    @SerializedName("color_id")
    var colorId: Int,
    var text: String?
) : Data(), Parcelable
