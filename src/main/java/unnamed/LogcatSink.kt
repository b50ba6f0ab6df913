/*
 * Drops events below consoleMinLevel and sends warnings and errors to Android logcat, passing the
 * throwable when one is attached; flush has nothing to drain.
 */
package unnamed

import android.util.Log

class LogcatSink(
    private val consoleMinLevel: LogLevel = LogLevel.VERBOSE,
) : Transport {
    override fun flush() = Unit

    override fun write(event: LogEvent) {
        // Compares enum ordinals, so an event passes when its level is declared at or after
        // consoleMinLevel in LogLevel.
        if (event.level.ordinal < consoleMinLevel.ordinal) return

        when (event.level) {
            // Levels below WARN are not written to logcat.
            LogLevel.VERBOSE, LogLevel.DEBUG, LogLevel.INFO -> {
                event.tag
                event.message
            }
            LogLevel.WARN -> event.throwable?.let { Log.w(event.tag, event.message, it) }
                ?: Log.w(event.tag, event.message)
            // CRASH is logged at the same error priority as ERROR.
            LogLevel.ERROR, LogLevel.CRASH -> event.throwable?.let { Log.e(event.tag, event.message, it) }
                ?: Log.e(event.tag, event.message)
            else -> Unit
        }
    }
}
