/*
 * Builds a short teaser text that describes a user, with one variant for each of several contexts.
 * Each object runs an ordered `when` over flags and teasers from UserData and returns the text of
 * the first branch that matches, or "" when no branch matches. The shared helpers format spend
 * statistics, city plus distance, and gender/age labels. They pick male or female string resources
 * through getGenderBasedString. Nothing is stored between calls, so callers only supply a UserData
 * and a Context for resources.
 */
package cool.blaster.api.data

import android.content.Context
import android.text.TextUtils
import androidx.annotation.StringRes
import cool.blaster.R
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.widget.ScaledDrawable
import cool.blaster.util.Formatter
import cool.blaster.util.TextIcon
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable
import cool.blaster.util.insertSpan

sealed class CompactTeaserType {

    /**
     * Priority order: blocked, muted, kicked, follows you, reactions, city, subscribed, online
     * now, online today, gender/age, then empty text.
     */
    object MiniProfile : CompactTeaserType() {

        override fun getTeaserText(userData: UserData, context: Context): CharSequence {
            // firstOrNull yields null both when teasers is null and when no teaser has that type;
            // only the first teaser of each type is used.
            val cityTeaser: Teaser? = userData.teasers?.firstOrNull { it.type == Teaser.Type.CITY }
            val onlineNowTeaser: Teaser? =
                userData.teasers?.firstOrNull { it.type == Teaser.Type.ONLINE_NOW }
            val onlineTodayTeaser: Teaser? =
                userData.teasers?.firstOrNull { it.type == Teaser.Type.ONLINE_TODAY }
            // The first true branch wins, so a blocked user who also follows you gets only the
            // blocked text.
            return when {
                userData.blocked -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_blocked_male,
                    R.string.profile_blocked_female,
                )
                // The condition is negated: a user who cannot chat in streams is shown with the
                // muted text.
                !userData.canChatInStreams -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_muted_male,
                    R.string.profile_muted_female,
                )
                userData.kickedOut -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_kicked_male,
                    R.string.profile_kicked_female,
                )
                userData.isFollowingYou -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_follows_you_male,
                    R.string.profile_follows_you_female,
                )
                // The plural form is chosen by the emotions count; the !! relies on the null check
                // in this branch's condition.
                userData.emotions != null -> context.resources.getQuantityString(
                    if (userData.isMale()) {
                        R.plurals.profile_reaction_male_plurals
                    } else {
                        R.plurals.profile_reaction_female_plurals
                    },
                    userData.emotions!!.count,
                )
                // Here a city teaser outranks the subscribed and online teasers; Followers orders
                // these differently.
                cityTeaser != null -> getCityTeaserText(cityTeaser, context, userData.distance)
                userData.isSubscribed -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_subscribed_male,
                    R.string.profile_subscribed_female,
                )
                // Both online branches share the same color and a 7dp online icon, so only the
                // teaser's own text tells them apart.
                onlineNowTeaser != null -> onlineNowTeaser.getText(
                    userData,
                    getColor(R.color.teaser_online_followers),
                    ScaledDrawable(R.drawable.ic_profile_online, dp(7)),
                )
                onlineTodayTeaser != null -> onlineTodayTeaser.getText(
                    userData,
                    getColor(R.color.teaser_online_followers),
                    ScaledDrawable(R.drawable.ic_profile_online, dp(7)),
                )
                // Reached only when gender was non-null at the check, which the !! below depends
                // on.
                userData.gender != null -> getGenderAndAgeTeaserText(
                    userData.gender!!,
                    userData.age,
                    context,
                )
                else -> ""
            }
        }
    }

    /**
     * Same branches as MiniProfile in a different order: spend stats come right after the
     * moderation states, and online and city rank above follows-you, reactions and subscribed.
     */
    object Followers : CompactTeaserType() {

        override fun getTeaserText(userData: UserData, context: Context): CharSequence {
            val cityTeaser: Teaser? = userData.teasers?.firstOrNull { it.type == Teaser.Type.CITY }
            val onlineNowTeaser: Teaser? =
                userData.teasers?.firstOrNull { it.type == Teaser.Type.ONLINE_NOW }
            val onlineTodayTeaser: Teaser? =
                userData.teasers?.firstOrNull { it.type == Teaser.Type.ONLINE_TODAY }
            return when {
                userData.blocked -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_blocked_male,
                    R.string.profile_blocked_female,
                )
                !userData.canChatInStreams -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_muted_male,
                    R.string.profile_muted_female,
                )
                userData.kickedOut -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_kicked_male,
                    R.string.profile_kicked_female,
                )
                // A user with any gifted or received value and a nonzero follower or following
                // count shows spend text instead of online or city.
                hasSpendStats(userData) -> getSpendStatsText(userData, context)
                onlineNowTeaser != null -> onlineNowTeaser.getText(
                    userData,
                    getColor(R.color.teaser_online_followers),
                    ScaledDrawable(R.drawable.ic_profile_online, dp(7)),
                )
                onlineTodayTeaser != null -> onlineTodayTeaser.getText(
                    userData,
                    getColor(R.color.teaser_online_followers),
                    ScaledDrawable(R.drawable.ic_profile_online, dp(7)),
                )
                cityTeaser != null -> getCityTeaserText(cityTeaser, context, userData.distance)
                userData.isFollowingYou -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_follows_you_male,
                    R.string.profile_follows_you_female,
                )
                userData.emotions != null -> context.resources.getQuantityString(
                    if (userData.isMale()) {
                        R.plurals.profile_reaction_male_plurals
                    } else {
                        R.plurals.profile_reaction_female_plurals
                    },
                    userData.emotions!!.count,
                )
                userData.isSubscribed -> context.getGenderBasedString(
                    userData.gender,
                    R.string.profile_subscribed_male,
                    R.string.profile_subscribed_female,
                )
                userData.gender != null -> getGenderAndAgeTeaserText(
                    userData.gender!!,
                    userData.age,
                    context,
                )
                else -> ""
            }
        }
    }

    /**
     * A formatted distance wins outright; only when formatDistance returns null are the city
     * teaser and then age tried.
     */
    object StreamTitle : CompactTeaserType() {

        override fun getTeaserText(userData: UserData, context: Context): CharSequence {
            val cityTeaser: Teaser? = userData.teasers?.firstOrNull { it.type == Teaser.Type.CITY }
            return Formatter.formatDistance(context, userData.distance) ?: when {
                cityTeaser != null -> getCityTeaserText(cityTeaser, context, userData.distance)
                // Age is passed as both the plural quantity and the format argument, e.g. 25 fills
                // the years-old plural with 25; an age of 0 or less gives "".
                userData.age > 0 -> context.resources.getQuantityString(
                    R.plurals.years_old_plurals,
                    userData.age,
                    userData.age
                )
                else -> ""
            }
        }
    }

    /**
     * Delegates entirely to MiniProfile, so any change to that priority order also changes this
     * one.
     */
    object StreamLeading : CompactTeaserType() {

        override fun getTeaserText(userData: UserData, context: Context): CharSequence {
            return MiniProfile.getTeaserText(userData, context)
        }
    }

    abstract fun getTeaserText(userData: UserData, context: Context): CharSequence

    /**
     * True only if spendStatistics is present, gifted or received is above 0, and at least one of
     * the two counts is nonzero; e.g. gifted 5, received 0, followers 0, following 0 gives false.
     */
    fun hasSpendStats(userData: UserData): Boolean {
        val followers = userData.subscribersCount
        val following = userData.subscribedCount
        return userData.spendStatistics?.let {
            (it.gifted.value > 0 || it.received.value > 0) && (followers != 0 || following != 0)
        } ?: false
    }

    /**
     * Shows the larger of gifted and received, with ties going to gifted (10 vs 10 gives coins).
     * With no statistics, it falls back to the larger of the follower and following counts.
     */
    fun getSpendStatsText(userData: UserData, context: Context): CharSequence {
        val spendStatistics = userData.spendStatistics
        return spendStatistics?.let {
            val gifted = spendStatistics.gifted.value
            val received = spendStatistics.received.value
            if (gifted >= received) {
                val coinIcon = getDrawable(R.drawable.ic_coin_smallest)
                // Fixed 11dp square bounds make the icon draw at a known size when it is wrapped
                // in TextIcon.
                coinIcon.setBounds(0, 0, coinIcon.dp(11), coinIcon.dp(11))
                val formattedAmountOfGifted =
                    context.getGenderBasedString(
                        userData.gender,
                        R.string.profile_sent_coins_male_short,
                        R.string.profile_sent_coins_female_short
                    )
                // The icon, a space and the formatted coin amount are joined into one CharSequence
                // and then inserted into the gender-based label.
                val giftedCoins =
                    TextUtils.concat(TextIcon(coinIcon), " ", CurrencyFormat.getFormattedCoins(gifted.toFloat()))
                formattedAmountOfGifted.insertSpan(giftedCoins)
            } else {
                val starIcon = getDrawable(R.drawable.ic_star_13dp)
                starIcon.setBounds(0, 0, starIcon.dp(11), starIcon.dp(11))
                val formattedAmountOfReceivedStars =
                    context.getGenderBasedString(
                        userData.gender,
                        R.string.profile_got_stars_male_short,
                        R.string.profile_got_stars_female_short
                    )
                val receivedStars =
                    TextUtils.concat(TextIcon(starIcon), " ", CurrencyFormat.getFormattedStars(received.toFloat()))
                formattedAmountOfReceivedStars.insertSpan(receivedStars)
            }
        } ?: run {
            val followers = userData.subscribersCount
            val following = userData.subscribedCount
            // Ties go to followers: 3 followers and 3 following gives the followers plural with 3.
            return if (followers >= following) {
                context.resources.getQuantityString(
                    R.plurals.profile_followers_short_plurals,
                    followers,
                    followers
                )
            } else {
                context.resources.getQuantityString(
                    R.plurals.profile_following_short_plurals,
                    following,
                    following
                )
            }
        }
    }

    /**
     * Null parts are dropped before joining, so a city plus distance gives "city, distance", a
     * city alone gives just the city, and both null give "".
     */
    fun getCityTeaserText(
        cityTeaser: Teaser,
        context: Context,
        distance: Double?,
    ): CharSequence {
        val teaserCity = cityTeaser.text
        val teaserDistanceAway = Formatter.formatDistance(context, distance)
        return listOfNotNull(teaserCity, teaserDistanceAway).joinToString(", ")
    }

    fun getGenderAndAgeTeaserText(
        gender: Gender,
        age: Int,
        context: Context,
    ): CharSequence {
        // The threshold is 28: an age of 27, or an unknown 0, uses the profile_edit_gender
        // strings, while 28 and above uses the adult strings.
        return if (age < 28) {
            context.getGenderBasedString(
                gender,
                R.string.profile_edit_gender_male,
                R.string.profile_edit_gender_female
            )
        } else {
            context.getGenderBasedString(
                gender,
                R.string.profile_male_adult,
                R.string.profile_female_adult
            )
        }
    }

    /**
     * Only Gender.MALE picks maleRes; any other value, including null, picks femaleRes. Format
     * arguments are forwarded only when given, and no call in this class passes any. As a member
     * extension it can be called only within this class's scope.
     */
    fun Context.getGenderBasedString(
        gender: Gender?,
        @StringRes maleRes: Int,
        @StringRes femaleRes: Int,
        vararg formatArgs: Any,
    ): CharSequence = if (formatArgs.isNotEmpty()) {
        getString(
            if (gender == Gender.MALE) maleRes else femaleRes,
            *formatArgs
        )
    } else {
        getString(
            if (gender == Gender.MALE) maleRes else femaleRes,
        )
    }
}
