/*
 * Parcelable profile teaser whose getText renders a line for a given UserData according to its
 * Type. Distance teasers fill text from the user's formatted distance, online teasers build a
 * coloured span led by an icon, and other types return the stored text. hasText and hasCity decide
 * whether a teaser has anything to show.
 */
package cool.blaster.api.data

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan

import com.google.gson.annotations.SerializedName

import cool.blaster.R
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable
import cool.blaster.util.getString

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Teaser(
    val type: Type? = null,
    var text: String = "",
    var showedCount: Int = 0
) : Data() {

    enum class Type {
        @SerializedName("description")
        DESCRIPTION,
        @SerializedName("distance")
        DISTANCE,
        @SerializedName("online-now")
        ONLINE_NOW,
        @SerializedName("online-today")
        ONLINE_TODAY,
        @SerializedName("city")
        CITY
    }

    fun getText(
        user: UserData,
        color: Int = getColor(R.color.teaser_online_feed),
        icon: Drawable = getDrawable(R.drawable.profile_online_drawable)
    ): CharSequence = when {
        // A null distance stores the empty string, so the next call tries the lookup again.
        type == Type.DISTANCE && text.isEmpty() -> {
            // Remember the distance so later calls reuse it
            text = user.formattedDistance ?: ""
            text
        }

        type == Type.ONLINE_NOW || type == Type.ONLINE_TODAY -> {
            // The leading dot is the single character the ImageSpan covers, so the icon is drawn
            // in its place ahead of the space and the label.
            val onlineText = ". ${
                getString(
                    when (type) {
                        Type.ONLINE_NOW -> R.string.profile_teaser_online_now
                        Type.ONLINE_TODAY -> {
                            if (user.isMale()) {
                                R.string.profile_teaser_online_today_male
                            } else {
                                R.string.profile_teaser_online_today_female
                            }
                        }
                        else -> throw IllegalStateException("WTF???")
                    }
                )
            }"

            SpannableString(onlineText).apply {
                setSpan(ForegroundColorSpan(color), 0, length, 0)
                // ImageSpan draws with the drawable's bounds, so they are set to its intrinsic
                // size before the span is attached.
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        else -> text
    }

    fun isDescription() = type == Type.DESCRIPTION

    /**
     * Distance and online teasers count as having text even when text is empty, because getText
     * produces it.
     */
    fun hasText() = text.isNotEmpty() || type == Type.DISTANCE || type == Type.ONLINE_NOW || type == Type.ONLINE_TODAY

    fun hasCity() = text.isNotEmpty() && type == Type.CITY
}
