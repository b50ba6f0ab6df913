package unnamed

/**
 * One log record as it passes the interceptors and the appenders.
 */
data class LogEvent(
    val timestamp: Long,
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?,
    val threadName: String,
)
