package cool.blaster.util

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import cool.blaster.R
import cool.blaster.api.data.UserData

import java.math.RoundingMode
import java.text.DecimalFormat

import kotlin.math.abs

/**
 * Display formatting of counts, names and distances shared by the profile, store and stream
 * screens.
 */
object Formatter {

    private val userColors = intArrayOf(
        Color.parseColor("#FF5C5C"),
        Color.parseColor("#FF9F43"),
        Color.parseColor("#FECA57"),
        Color.parseColor("#1DD1A1"),
        Color.parseColor("#48DBFB"),
        Color.parseColor("#54A0FF"),
        Color.parseColor("#A374FF"),
        Color.parseColor("#FF6BB5")
    )

    /**
     * Short counts: below 1000 the number itself (up to two decimals), then one decimal rounded
     * down with K, M or B. 999 gives "999", 1250 gives "1.2K", 3400000 gives "3.4M".
     */
    fun formatNumber(number: Number): String {
        val value = number.toDouble()
        return when {
            abs(value) >= 1_000_000_000 -> compact(value / 1_000_000_000) + "B"
            abs(value) >= 1_000_000 -> compact(value / 1_000_000) + "M"
            abs(value) >= 1_000 -> compact(value / 1_000) + "K"
            else -> DecimalFormat("#.##").format(value)
        }
    }

    private fun compact(value: Double): String {
        return DecimalFormat("#.#").apply { roundingMode = RoundingMode.DOWN }.format(value)
    }

    /**
     * "Name, 25"; an unknown or zero age gives the name alone.
     */
    fun profileTitle(name: String?, age: Int?): String {
        return if (age == null || age <= 0) name.orEmpty() else "${name.orEmpty()}, $age"
    }

    /**
     * Gift combo counter: 5 gives "x5".
     */
    fun formatComboCount(count: Int): String = "x$count"

    /**
     * The user's name cut to maxLength characters (with an ellipsis), in the user's colour.
     */
    fun formatNickname(context: Context, user: UserData, maxLength: Int = 20): SpannableString {
        val name = if (user.name.length > maxLength) user.name.take(maxLength) + "…" else user.name
        return SpannableString(name).apply {
            setSpan(ForegroundColorSpan(getUserColor(context, user.id)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * A stable colour per user id, picked from a fixed palette.
     */
    fun getUserColor(context: Context, userId: Long): Int {
        return userColors[(abs(userId) % userColors.size).toInt()]
    }

    /**
     * "1 km away" up to 1 km, otherwise the rounded km; null when the distance is unknown.
     */
    fun formatDistance(context: Context, distance: Double?): String? {
        return distance?.let {
            if (it <= 1) context.getString(R.string.profile_away_km1)
            else context.getString(R.string.profile_away_km, Math.round(it).toInt())
        }
    }
}
