package unnamed

/**
 * Can mutate or drop a log entry; returning null drops it.
 */
interface LogCaptureInterceptor {
    /**
     * Return the event, changed or not, to keep it. Return null to drop it.
     */
    fun intercept(event: LogEvent): LogEvent?
}
