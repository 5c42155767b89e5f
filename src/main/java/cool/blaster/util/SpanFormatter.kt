/*
 * Substitutes printf-style format sequences in a CharSequence one at a time, so spans already in
 * the format text are kept. For %s, a Spanned argument is inserted unchanged to keep its styling.
 * Every other sequence is formatted on its own with String.format and spliced into a
 * SpannableStringBuilder. Scanning then resumes after the inserted text.
 */
package cool.blaster.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import java.util.Locale

object SpanFormatter {
    /**
     * Group 1 holds an explicit "n$" index, or "<" to reuse the previous argument, or nothing.
     * Group 2 holds the flags, width and precision. Group 3 holds the conversion, where t or T
     * takes a second letter.
     */
    private val FORMAT_SEQUENCE_REGEX =
        Regex("%([0-9]+\\$|<?)([^a-zA-z%]*)([[a-zA-Z%]&&[^tT]]|[tT][a-zA-Z])")

    fun format(format: CharSequence?, vararg args: Any?): SpannedString {
        return format(Locale.getDefault(), format, *args)
    }

    fun format(locale: Locale, format: CharSequence?, vararg args: Any?): SpannedString {
        val builder = SpannableStringBuilder(format)
        var cursor = 0
        var argAutoIndex = -1
        while (cursor < builder.length) {
            val result = FORMAT_SEQUENCE_REGEX.find(builder, cursor)
            if (result != null) {
                val start = result.range.first
                val end = result.range.last + 1
                val argIndex = result.groupValues.getOrNull(1)
                val flags = result.groupValues.getOrNull(2)
                val conversion = result.groupValues.getOrNull(3)
                val substitution: CharSequence = when (conversion) {
                    "n" -> "\n"
                    "%" -> "%"
                    else -> {
                        // An empty index advances the auto counter, so the first auto argument is
                        // 0. "<" reuses the last auto index. "2$" maps to 1 because explicit
                        // indexes are 1-based and leave the auto counter untouched.
                        val arg = when (argIndex) {
                            "" -> ++argAutoIndex
                            "<" -> argAutoIndex
                            else -> Integer.parseInt(argIndex!!.substring(0, argIndex.length - 1)) - 1
                        }
                        val value = args[arg]
                        // Any flags, such as a width, are dropped when a Spanned value is passed
                        // through as is.
                        if (conversion == "s" && value is Spanned) {
                            value // Preserve spannable string
                        } else {
                            String.format(locale, "%$flags$conversion", value)
                        }
                    }
                }

                builder.replace(start, end, substitution)
                // Resuming after the substitution keeps inserted text, such as the "%" from "%%",
                // from being parsed again.
                cursor = start + substitution.length
            } else {
                break
            }
        }
        return SpannedString(builder)
    }
}
