// Stands in for the thread-safe date formatter library that TimeUtil uses, built on SimpleDateFormat.
package cool.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * A thread-safe date format: each thread gets its own SimpleDateFormat for the pattern, zone and
 * locale. Instances are cached per combination.
 */
class FastDateFormat private constructor(pattern: String, timeZone: TimeZone, locale: Locale) {

    private val formats = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat(pattern, locale).apply { this.timeZone = timeZone }
    }

    fun format(date: Date): String = formats.get()!!.format(date)

    fun parse(source: String): Date = formats.get()!!.parse(source)!!

    companion object {
        private val cache = ConcurrentHashMap<Triple<String, TimeZone, Locale>, FastDateFormat>()

        fun getInstance(pattern: String, timeZone: TimeZone, locale: Locale): FastDateFormat {
            return cache.getOrPut(Triple(pattern, timeZone, locale)) { FastDateFormat(pattern, timeZone, locale) }
        }
    }
}
