/*
 * Forwards tagged messages to LogInitializer.log at a fixed level per method; only error passes a
 * throwable, and the other three pass null.
 */
package unnamed

object InsightLogger {
    fun debug(tag: String, message: String) = LogInitializer.log(LogLevel.DEBUG, tag, message, null)
    fun info(tag: String, message: String) = LogInitializer.log(LogLevel.INFO, tag, message, null)
    fun warn(tag: String, message: String) = LogInitializer.log(LogLevel.WARN, tag, message, null)
    fun error(tag: String, message: String, throwable: Throwable? = null) = LogInitializer.log(LogLevel.ERROR, tag, message, throwable)
}
