package unnamed

/**
 * Public controls of the log engine set up by [LogInitializer].
 */
object AndInsight {
    /** Writes buffered records of every appender to disk. */
    fun flush() = LogInitializer.flush()

    /** false closes the log files and stops writing them (logcat continues); true reopens them. */
    fun enablePersistence(enabled: Boolean) = LogInitializer.setPersistence(enabled)
}
