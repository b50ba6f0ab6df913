/*
 * Passes each log event through an ordered chain of interceptors and then to every appender, and
 * reports failures to the supplied callbacks instead of letting them escape. The work runs inside
 * runGuarded, which keeps a per-thread nesting depth shared by all instances. Once closeAppenders
 * sets the stopped flag, log and flush do nothing and log returns false. Otherwise log returns
 * true whether the event was written, dropped or failed.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

internal class EventLogger(
    config: InsightConfig,
    appenders: List<Transport>,
    private val interceptorFailureStrategy: EventAction,
    private val onInterceptorError: (interceptor: LogCaptureInterceptor, event: LogEvent?, error: Throwable) -> Unit,
    private val onAppenderError: (appender: Transport, event: LogEvent, error: Throwable) -> Unit,
    private val onAppenderStartError: (appender: Transport, error: Throwable) -> Unit,
) {
    companion object ReentrancyGuard {
        // Per-thread nesting depth of guarded calls, shared by all loggers
        private val reentrancyCounter = object : ThreadLocal<Int>() {
            override fun initialValue(): Int = 0
        }

        val isReentrant: Boolean
            get() = (reentrancyCounter.get() ?: 0) > 0

        /**
         * Raises the depth before block and lowers it in finally, so the count stays balanced when
         * block throws. Nested calls go 0, 1, 2, then back to 1 and 0, and at zero the
         * thread-local entry is removed rather than set.
         */
        fun <T> runGuarded(block: () -> T): T {
            val currentCount = reentrancyCounter.get() ?: 0
            reentrancyCounter.set(currentCount + 1)
            try {
                return block()
            } finally {
                val nextCount = (reentrancyCounter.get() ?: 1) - 1
                if (nextCount == 0) {
                    reentrancyCounter.remove()
                } else {
                    reentrancyCounter.set(nextCount)
                }
            }
        }
    }

    /**
     * Copy-on-write lists let the forEach loops below iterate a snapshot that concurrent changes
     * do not affect.
     */
    private val interceptors = CopyOnWriteArrayList(config.interceptors)
    private val appenders = CopyOnWriteArrayList(appenders)
    private val stopped = AtomicBoolean(false)

    fun log(event: LogEvent): Boolean {
        if (stopped.get()) return false
        return runGuarded { runPipeline(event) }
    }

    fun flush() {
        if (stopped.get()) return
        appenders.forEach { appender ->
            try {
                runGuarded { appender.flush() }
            } catch (_: Throwable) {
            }
        }
    }

    fun closeAppenders(excludedAppenders: Set<Transport>) {
        // compareAndSet lets only the first call close appenders. Excluded appenders are skipped
        // and left open.
        if (!stopped.compareAndSet(false, true)) return
        appenders.forEach { appender ->
            if (appender in excludedAppenders) return@forEach
            try {
                runGuarded { appender.close() }
            } catch (_: Throwable) {
            }
        }
    }

    private fun runPipeline(event: LogEvent?): Boolean {
        var currentEvent = event
        // An interceptor that returns null drops the event. An interceptor that throws leaves
        // currentEvent as it was before that call, so CONTINUE_WITH_ORIGINAL hands that same value
        // to the next interceptor.
        for (interceptor in interceptors) {
            if (currentEvent == null) return true
            try {
                currentEvent = interceptor.intercept(currentEvent)
            } catch (error: Throwable) {
                reportInterceptorError(interceptor, currentEvent, error)
                when (interceptorFailureStrategy) {
                    EventAction.CONTINUE_WITH_ORIGINAL -> {}
                    EventAction.DROP_EVENT -> return true
                }
            }
            if (currentEvent == null) return true
        }
        if (currentEvent == null) return true
        // Each appender is tried on its own, so a failing write is reported and the remaining
        // appenders still receive the event.
        appenders.forEach { appender ->
            try {
                appender.write(currentEvent!!)
            } catch (error: Throwable) {
                reportAppenderError(appender, currentEvent!!, error)
            }
        }
        return true
    }

    private fun reportInterceptorError(
        interceptor: LogCaptureInterceptor,
        event: LogEvent?,
        error: Throwable,
    ) {
        // Exceptions from the callback are swallowed, so reporting an error never breaks the
        // pipeline.
        try {
            runGuarded { onInterceptorError(interceptor, event, error) }
        } catch (_: Throwable) {
        }
    }

    private fun reportAppenderError(
        appender: Transport,
        event: LogEvent,
        error: Throwable,
    ) {
        try {
            runGuarded { onAppenderError(appender, event, error) }
        } catch (_: Throwable) {
        }
    }

}
