/*
 * Converts between epoch millis, GMT timestamp strings and display text. Incoming timestamps take
 * the form yyyy-MM-dd'T'HH:mm:ss.SSS, optionally ending in Z, which fixTime strips before parsing,
 * and they are read as GMT. The display helpers then move times into the default zone and locale
 * and pick a pattern by how close the day is to today. Relative labels and duration units come
 * from string resources. Parse failures are passed to sendThrowable and replaced by a fallback
 * value.
 */
package cool.blaster.util

import android.content.Context

import cool.blaster.R
import cool.time.FastDateFormat

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object TimeUtil {

    /**
     * Whole seconds since the epoch; integer division drops the millis, so 1234567 ms gives 1234.
     */
    val unixNow: Int
        get() = (System.currentTimeMillis() / 1000).toInt()

    /**
     * Formats a medium-length date in the default locale. For Belarusian, Russian and Ukrainian it
     * also removes the trailing year abbreviation and then every remaining dot.
     */
    fun getParsedDate(time: Date): String {
        val locale = Locale.getDefault()
        var date = ""
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
        date = when (locale.language) {
            "be", "ru" -> format.format(time).replace(" г.", "").replace(".", "")
            "uk" -> format.format(time).replace(" р.", "").replace(".", "")
            else -> format.format(time)
        }
        return date
    }

    /**
     * Writes the millis in GMT with a space between date and time and three digits of millis, a
     * different form from the T-separated text that timestampToMils parses.
     */
    fun timeMilsToTimestamp(time: Long = System.currentTimeMillis()): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return simpleDateFormat.format(Date(time))
    }

    /**
     * Reads the text as GMT. Any parse error goes to sendThrowable and the result falls back to
     * Date(0), so a bad timestamp returns 0 rather than throwing.
     */
    fun timestampToMils(timestamp: String): Long {
        val time = fixTime(timestamp)
        var date = Date(0)
        try {
            date = FastDateFormat.getInstance(
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                TimeZone.getTimeZone("GMT"),
                Locale.getDefault()
            ).parse(time)
        } catch (e: Throwable) {
            sendThrowable(e)
        }
        return date.time
    }

    /**
     * Picks the pattern by comparing calendar fields. The same year and day give the today label,
     * and the day before in the same year gives yesterday. Other days this year show the day and
     * full month name, and other years add the year with a short month. The yesterday test
     * subtracts one from the day of year, so on the first day of a year, messages from the
     * previous day fall to the dated branch.
     */
    fun getMessagesParsedDate(time: Long): String {
        val msgDate: Calendar? =
            Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        msgDate!!.time = Date(time)
        val now: Calendar? = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        // The resource is filled with pattern fragments and the result is used as the pattern
        // itself; days are compared and printed in the default zone.
        return FastDateFormat.getInstance(
            when {
                msgDate[Calendar.YEAR] == now!![Calendar.YEAR] && msgDate[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR] -> {
                    getString(R.string.date_today_time, "HH:mm")
                }
                msgDate[Calendar.YEAR] == now[Calendar.YEAR] && msgDate[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR] - 1 -> {
                    getString(R.string.date_yesterday_time, "HH:mm")
                }
                msgDate[Calendar.YEAR] == now[Calendar.YEAR] -> {
                    getString(R.string.date_time, "dd MMMM", "HH:mm")
                }
                else -> {
                    getString(R.string.date_time, "dd MMM yyyy", "HH:mm")
                }
            }, TimeZone.getDefault(), Locale.getDefault()
        ).format(
            msgDate.time
        )
    }

    /**
     * Works like getMessagesParsedDate but without a yesterday case. Today shows only hours and
     * minutes, other days this year show date and time, and other years show only the date.
     */
    fun getParsedBanDate(time: Long): String {
        val msgDate: Calendar? =
            Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        msgDate!!.time = Date(time)
        val now: Calendar? = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        return FastDateFormat.getInstance(
            when {
                msgDate[Calendar.YEAR] == now!![Calendar.YEAR] && msgDate[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR] -> {
                    "HH:mm"
                }
                msgDate[Calendar.YEAR] == now[Calendar.YEAR] -> {
                    getString(R.string.date_time, "dd MMMM", "HH:mm")
                }
                else -> {
                    "dd MMM yyyy"
                }
            }, TimeZone.getDefault(), Locale.getDefault()
        ).format(
            msgDate.time
        )
    }

    fun formatDuration(duration: Int): String {
        val cal: Calendar? = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
        // A GMT calendar at duration seconds reads elapsed minutes and seconds without a zone
        // shift; hours are counted whole, so 3720 gives hour 1, min 2 and 90000 gives hour 25.
        cal!!.timeInMillis = duration * 1000L
        // Seconds show only when the duration is under a minute, so 45 gives sec 45, 125 gives min
        // 2, and 3630 gives hour 1 with no minute part.
        val second = cal[Calendar.SECOND]
        val min = cal[Calendar.MINUTE]
        val hour = duration / 3600
        return if (hour > 0 && min > 0) {
            getString(R.string.general_hour_min, hour, min)
        } else if (hour > 0) {
            getString(R.string.general_hours, hour)
        } else if (min > 0) {
            getString(R.string.general_min, min)
        } else {
            getString(R.string.general_sec, second)
        }
    }

    /**
     * String variant of getMessagesParsedDate: it parses the GMT timestamp, then applies the same
     * four-way choice using the given context's resources. Any failure is reported and yields an
     * empty string.
     */
    fun getMessagesParsedDate(context: Context, timestamp: String): String {
        try {
            val date = FastDateFormat.getInstance(
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                TimeZone.getTimeZone("GMT"),
                Locale.getDefault()
            ).parse(fixTime(timestamp))
            val msgDate: Calendar? =
                Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
            msgDate!!.time = date
            val now: Calendar? =
                Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
            return FastDateFormat.getInstance(
                when {
                    msgDate[Calendar.YEAR] == now!![Calendar.YEAR] && msgDate[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR] -> {
                        context.getString(R.string.date_today_time, "HH:mm")
                    }
                    msgDate[Calendar.YEAR] == now[Calendar.YEAR] && msgDate[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR] - 1 -> {
                        context.getString(R.string.date_yesterday_time, "HH:mm")
                    }
                    msgDate[Calendar.YEAR] == now[Calendar.YEAR] -> {
                        context.getString(R.string.date_time, "dd MMMM", "HH:mm")
                    }
                    else -> {
                        context.getString(R.string.date_time, "dd MMM yyyy", "HH:mm")
                    }
                }, TimeZone.getDefault(), Locale.getDefault()
            ).format(
                msgDate.time
            )
        } catch (e: Throwable) {
            sendThrowable(e)
        }
        return ""
    }

    /**
     * Counts whole years by subtracting the years, then takes one off if today's day of year is
     * still before the birth day of year. A birth on day 200 thirty years back, checked on day
     * 150, gives 29.
     */
    fun calculateAge(birthDateCalendar: Calendar): Int {
        val today = Calendar.getInstance()
        val diff = today.get(Calendar.YEAR) - birthDateCalendar.get(Calendar.YEAR)
        return if (today.get(Calendar.DAY_OF_YEAR) < birthDateCalendar.get(Calendar.DAY_OF_YEAR))
            (diff - 1)
        else
            diff
    }

    /**
     * Parses both strings in the default zone after stripping Z and swapping T for a space, and
     * reads each result from the format's calendar. Returns true only when date1 is more than 3600
     * seconds after date2, so date1 earlier or exactly an hour later gives false. Bad input throws
     * ParseException.
     */
    @Throws(ParseException::class)
    fun pastHour(date1: String, date2: String): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        sdf.parse(fixTime(date1).replace("T", " "))
        val parsedDate1 = sdf.calendar.time
        sdf.parse(fixTime(date2).replace("T", " "))
        val parsedDate2 = sdf.calendar.time
        return parsedDate1.time / 1000 > parsedDate2.time / 1000 + 3600
    }

    /**
     * Returns true when the two values differ by at least 864000 in either order, unlike the
     * string overload, which checks one direction with a strict bound.
     */
    fun pastHour(time1: Long, time2: Long): Boolean {
        return abs(time1 - time2) >= 864000
    }

    // Strips a trailing "Z" zone marker so the timestamp matches the parse pattern
    private fun fixTime(time: String): String {
        var newTime = time
        // An empty string makes substring throw. Both Z and z are stripped, and only one trailing
        // character is removed.
        if (time.substring(time.length - 1).lowercase() == "z") {
            newTime = time.substring(0, time.length - 1)
        }
        return newTime
    }

}
