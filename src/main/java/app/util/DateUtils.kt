/*
 * Formats dates with a pattern in the default locale and parses text back to epoch milliseconds.
 * Each call makes its own SimpleDateFormat, so no formatter is shared between threads.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats and parses dates; "now" where no date is given. */
object DateUtils {
    fun format(pattern: String, date: Date = Date()): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    fun formatNow(pattern: String): String = format(pattern)

    /** Today as yyyy/MM/dd. */
    fun today(): String = format("yyyy/MM/dd")

    /** The time in milliseconds, or 0 when the text does not match the pattern. */
    fun parse(text: String, pattern: String): Long = try {
        // A null result from parse also gives 0, so 0 stands both for text that did not parse and
        // for the epoch itself.
        SimpleDateFormat(pattern, Locale.getDefault()).parse(text)?.time ?: 0L
    } catch (e: java.text.ParseException) {
        0L
    }
}
