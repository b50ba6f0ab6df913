package com.syravio.temon_base.helper.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date and time helpers: current time in milliseconds, formatting and parsing in the device time zone.
 */
object DateUtil {
    const val FORMAT_NORMAL = "yyyy-MM-dd HH:mm:ss"
    const val FORMAT_DATE = "yyyy-MM-dd"
    private const val FORMAT_MAIN = "yyyy-MM-dd HH:mm"

    /** Current time in milliseconds since the epoch. */
    val currentTime: Long
        @JvmName("currentTimeMillis") get() = System.currentTimeMillis()

    fun getCurrentTime(): Long = currentTime

    /** The current time formatted with [format] (default [FORMAT_NORMAL]). */
    fun getCurrentDate(format: String = FORMAT_NORMAL): String = parseTime(currentTime, format)

    /** The current time as shown on the main screen's clock. */
    fun getCurrentDateMain(): String = parseTime(currentTime, FORMAT_MAIN)

    /** Formats a millisecond time with [format]. */
    fun parseTime(time: Long, format: String): String =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(time))

    /** Parses [date] with [format] into milliseconds; a text that does not match gives 0. */
    fun dateStrToTime(date: String, format: String): Long =
        try {
            SimpleDateFormat(format, Locale.getDefault()).parse(date)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
}
