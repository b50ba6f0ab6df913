/*
 * Routes log calls through a rate limiter into a replaceable EventLogger built from the current
 * LogConfig, and holds events in a bounded queue whenever no dispatcher accepts them. init and
 * configure build a new sink set under configLock: logcat, a normal file appender, a crash file
 * appender and the custom appenders. They then swap the dispatcher under dispatchLock and replay
 * the queued events into it. Lifecycle and configuration calls made from inside interceptor or
 * appender callbacks are refused. CRASH events that cannot be dispatched are also written straight
 * to a plain logcat sink. configure does nothing until init has applied a first config.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import android.util.Log

import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

internal class LogDispatcher {
    companion object {
        @Deprecated("")
        private val closeExecutor = ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(1),
            { newCloseThread(it) },
            ThreadPoolExecutor.DiscardPolicy()
        )

        private fun newCloseThread(runnable: Runnable) = Thread(runnable, "AndInsight-CustomAppender-Close").apply {
            isDaemon = true
        }
    }

    /**
     * Custom appenders that survive across reconfigurations; entries that fail to start on the
     * first apply are removed.
     */
    private val appenders = CopyOnWriteArrayList<LogAppender>()
    /**
     * Fallback used only by writeCrash when no dispatcher took a CRASH event.
     */
    private val crashWriter = LogcatSink()
    /**
     * Guards replacement of dispatcher and pendingEvents, and every enqueue into the pending
     * queue.
     */
    private val dispatchLock = Any()
    private val configLock = Any()

    @Volatile
    private var dispatcher: EventLogger? = null

    @Volatile
    private var config: LogConfig? = null

    /**
     * File appenders of the most recently applied config, replaced on each applyConfig.
     */
    @Volatile
    private var activeAppenders: List<FileAppender> = emptyList()
    /**
     * Allows 200 low-level events per second, with bursts of up to 400.
     */
    private val rateLimiter = RateLimiter(200, 400)
    private val rateLimitedCount = AtomicLong(0)
    private val errorCount = AtomicLong(0)

    @Volatile
    private var lastRateLimitMillis = 0L
    private val configAttempts = AtomicLong(0)
    private val configFailures = AtomicLong(0)
    private val configWarned = AtomicBoolean(false)

    /**
     * Volatile because resizeQueue swaps in a new queue object rather than resizing the existing
     * one.
     */
    @Volatile
    private var pendingEvents: LinkedBlockingQueue<LogEvent> = LinkedBlockingQueue(1000)
    private val queueLock = Any()

    /**
     * Returns early when called from a callback. The config's context is forced back to the
     * application context even if the transform changed it. counted=false keeps init out of the
     * attempt and failure counters.
     */
    fun init(context: Context, configTransform: (LogConfig) -> LogConfig) {
        if (guardReentrant("init")) return
        val appContext = context.applicationContext
        val baseConfig = LogConfig(appContext)
        val initConfig = configTransform(baseConfig).copy(context = appContext)
        applyConfigSafely(initConfig, counted = false)
    }

    /**
     * A call from inside a callback is counted as both an attempt and a failure and then dropped.
     * A call before init is ignored, with a single warning for the whole lifetime.
     */
    fun configure(transform: (LogConfig) -> LogConfig) {
        if (EventLogger.isInCallback()) {
            configAttempts.incrementAndGet()
            configFailures.incrementAndGet()
            logError(
                "Configuration changes are not allowed from interceptor or appender callbacks",
                IllegalStateException("Reentrant configuration")
            )
            return
        }
        synchronized(configLock) {
            val currentConfig = config
            if (currentConfig == null) {
                if (configWarned.compareAndSet(false, true)) {
                    Log.w("AndInsight-Internal", "configure ignored before init")
                }
                return
            }
            val newConfig = transform(currentConfig)
            // A transform that returns an equal config rebuilds nothing.
            if (newConfig == currentConfig) return
            applyConfigSafely(newConfig, counted = true)
        }
    }

    /**
     * Any Throwable from applyConfig, including the reentrancy check, is logged and not rethrown.
     * This lock is already held when configure calls here, which is fine because JVM monitors are
     * reentrant.
     */
    private fun applyConfigSafely(config: LogConfig, counted: Boolean) {
        synchronized(configLock) {
            if (counted) {
                configAttempts.incrementAndGet()
            }
            try {
                applyConfig(config)
            } catch (e: Throwable) {
                if (counted) {
                    configFailures.incrementAndGet()
                }
                logError("applyConfig failed", e)
            }
        }
    }

    private fun applyConfig(config: LogConfig) {
        check(!EventLogger.isInCallback()) {
            "Configuration changes are not allowed from interceptor or appender callbacks"
        }
        // Tells the first configuration apart from later ones; it decides whether custom appenders
        // are started and is passed to the normal file appender as reconfigured.
        val hadDispatcher = dispatcher != null
        // The queue is resized before the swap so that events buffered during the swap fit the new
        // limit.
        resizeQueue(config.maxPendingEvents)
        val sinks = ArrayList<LogAppender>(2)
        val flushIntervalMillis = LogConfig.toMillis(config.flushInterval)
        val fileAppenders = ArrayList<FileAppender>(2)
        if (config.logcatEnabled) {
            sinks.add(LogcatSink(config.logcatFormatter))
        }
        if (config.fileEnabled) {
            val normalDir = File(config.context.filesDir, "andinsight/logs/normal")
            val crashDir = File(config.context.filesDir, "andinsight/logs/crash")
            val fileLevels = config.fileLevels
            // An empty fileLevels set means no normal file appender is created, even with
            // fileEnabled.
            if (fileLevels.isNotEmpty()) {
                val normalAppender = FileAppender(
                    config.maxFileSize,
                    flushIntervalMillis,
                    config.fileBufferSize,
                    config.maxFiles,
                    levels = fileLevels
                )
                normalAppender.directory = normalDir
                normalAppender.reconfigured = hadDispatcher
                sinks.add(normalAppender)
                fileAppenders.add(normalAppender)
            }
            if (config.crashFileEnabled) {
                // This appender accepts only LogLevel.CRASH and writes to its own crash directory
                // with separate size and count limits.
                val crashAppender = FileAppender(
                    config.crashMaxFileSize,
                    flushIntervalMillis,
                    config.fileBufferSize,
                    config.crashMaxFiles,
                    "crash",
                    true,
                    true,
                    setOf(LogLevel.CRASH)
                )
                crashAppender.directory = crashDir
                sinks.add(crashAppender)
                fileAppenders.add(crashAppender)
            }
        }
        // On later configurations, the already-started custom appenders are reused as they are.
        var preparedAppenders = appenders.toSet()

        // Custom appenders are started only on the first configuration; those that fail to start are dropped.
        if (!hadDispatcher) {
            val started = startAppenders(preparedAppenders.toList())
            val failed = preparedAppenders - started
            appenders.removeAll(failed)
            preparedAppenders = started
        }
        sinks.addAll(preparedAppenders)

        val newDispatcher = EventLogger(
            config = config,
            appenders = sinks,
            interceptorFailurePolicy = InterceptorFailurePolicy.DROP_EVENT,
            onInterceptorError = { interceptor, event, throwable ->
                logError("Interceptor ${interceptor::class.java.simpleName} failed for ${event.describe()}", throwable)
            },
            onAppenderError = { appender, event, throwable ->
                logError("Appender ${appender::class.java.simpleName} failed for ${event.describe()}", throwable)
            },
            onAppenderStartFailure = { appender, throwable ->
                logError("Appender ${appender::class.java.simpleName} failed to start", throwable)
            }
        )

        // Clearing dispatcher first sends concurrent dispatch calls to the locked path. They queue
        // their events there instead of using a dispatcher that is being closed.
        val oldDispatcher: EventLogger?
        synchronized(dispatchLock) {
            oldDispatcher = dispatcher
            dispatcher = null
        }
        // The old dispatcher is handed the custom appenders that move to the new one, and this
        // call runs outside the lock.
        oldDispatcher?.closeAppenders(preparedAppenders)

        synchronized(dispatchLock) {
            this.config = config
            activeAppenders = fileAppenders.toList()
            dispatcher = newDispatcher
            // The queue is drained while the lock is held, because enqueuePending also needs this
            // lock. No event can slip into the queue after draining but before the new dispatcher
            // becomes visible.
            while (true) {
                val event = pendingEvents.poll() ?: break
                try {
                    newDispatcher.log(event)
                } catch (e: Throwable) {
                    logError("Dispatch failed while draining pending queue", e)
                }
            }
        }
    }

    /**
     * Levels at or above ERROR skip the rate limiter and are counted in errorCount. Lower levels
     * that find no token are counted, may trigger a warning, and are dropped.
     */
    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        if (level >= LogLevel.ERROR) {
            errorCount.incrementAndGet()
        } else if (!rateLimiter.tryConsume()) {
            rateLimitedCount.incrementAndGet()
            warnRateLimited()
            return
        }
        val event = LogEvent(
            time = System.currentTimeMillis(),
            level = level,
            tag = sanitizeTag(tag),
            message = truncateMessage(message),
            throwable = throwable,
            threadName = Thread.currentThread().name
        )
        // A CRASH event that was queued rather than dispatched is also written to logcat directly,
        // so it is seen even if no dispatcher ever drains the queue.
        if (!dispatch(event) && level == LogLevel.CRASH) {
            writeCrash(event)
        }
    }

    fun logCrash(throwable: Throwable, tag: String) {
        // Throwables without a message fall back to their class name.
        val message = throwable.message ?: throwable::class.java.name
        log(LogLevel.CRASH, tag, message, throwable)
    }

    private fun writeCrash(event: LogEvent) {
        runCatching { crashWriter.write(event) }
    }

    /**
     * The first attempt reads the volatile field without locking. If it finds no dispatcher, or
     * the dispatcher throws or returns false, the second attempt takes dispatchLock. That waits
     * for any swap in progress and tries again. Returns false only when the event ended up in the
     * pending queue.
     */
    private fun dispatch(event: LogEvent): Boolean {
        val current = dispatcher
        if (current != null) {
            try {
                if (current.log(event)) return true
            } catch (e: Throwable) {
                logError("Dispatcher failed for ${event.describe()}", e)
            }
        }
        synchronized(dispatchLock) {
            val retry = dispatcher
            if (retry != null) {
                try {
                    if (retry.log(event)) return true
                } catch (e: Throwable) {
                    logError("Dispatcher retry failed for ${event.describe()}", e)
                }
            }
            enqueuePending(event)
        }
        return false
    }

    /**
     * Drops the oldest event when the queue is full. For example, with 1000 of 1000 slots in use,
     * the head is polled and the new event takes the freed slot. This runs under dispatchLock, so
     * no other producer can take that slot.
     */
    private fun enqueuePending(event: LogEvent) {
        val queue = pendingEvents
        if (!queue.offer(event)) {
            queue.poll()
            queue.offer(event)
        }
    }

    private fun startAppenders(appenders: List<LogAppender>): Set<LogAppender> {
        // LinkedHashSet keeps the start order the same as the input order.
        val started = LinkedHashSet<LogAppender>(appenders.size)
        appenders.forEach { appender ->
            runCatching { EventLogger.guarded { appender.start() } }
                .onSuccess { started.add(appender) }
                .onFailure { logError("Appender ${appender::class.java.simpleName} failed to start", it) }
        }
        return started
    }

    fun flush() {
        // Does nothing before init and during the window of a swap when dispatcher is null.
        dispatcher?.flush()
    }

    /**
     * Returns true to mean the caller must abort, after logging an IllegalStateException.
     */
    private fun guardReentrant(operation: String): Boolean {
        if (!EventLogger.isInCallback()) return false
        logError(
            "$operation is not allowed from interceptor or appender callbacks",
            IllegalStateException("Reentrant lifecycle mutation")
        )
        return true
    }

    private fun logError(message: String, throwable: Throwable) {
        Log.e("AndInsight-Internal", message, throwable)
    }

    /**
     * Queue capacity is taken as size plus remainingCapacity, and a zero or negative limit becomes
     * 1. The check is repeated under the lock so that two callers do not both rebuild the queue.
     * Only the newest events are kept. For example, 800 buffered events and a new limit of 500
     * give start=300, so buffer[300..799] move over.
     */
    private fun resizeQueue(maxPending: Int) {
        val safeMax = max(maxPending, 1)
        val currentQueue = pendingEvents
        if (currentQueue.size + currentQueue.remainingCapacity() == safeMax) return
        synchronized(dispatchLock) {
            val locked = pendingEvents
            if (locked.size + locked.remainingCapacity() == safeMax) return
            val buffer = ArrayList<LogEvent>(locked.size)
            locked.drainTo(buffer)
            val newQueue = LinkedBlockingQueue<LogEvent>(safeMax)
            val start = max(buffer.size - safeMax, 0)
            for (i in start until buffer.size) {
                newQueue.offer(buffer[i])
            }
            pendingEvents = newQueue
        }
    }

    /**
     * Warns at most once per 60 seconds of elapsedRealtime. The check is repeated under the lock
     * so that concurrent callers emit only one warning.
     */
    private fun warnRateLimited() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRateLimitMillis < 60_000L) return
        synchronized(this) {
            if (now - lastRateLimitMillis < 60_000L) return
            lastRateLimitMillis = now
            Log.w("AndInsight-Internal", "AndInsight rate limit reached, dropping low-value logs")
        }
    }

    /**
     * A 5000-character message becomes its first 4096 characters plus the 14-character suffix,
     * 4110 characters in total.
     */
    private fun truncateMessage(message: String): String {
        if (message.length <= 4_096) return message
        return message.substring(0, 4_096) + "...(truncated)"
    }

    private fun sanitizeTag(tag: String): String {
        // A blank tag becomes "AndInsight", and any tag longer than 64 characters is cut to 64.
        val cleaned = if (tag.isBlank()) "AndInsight" else tag
        return if (cleaned.length > 64) cleaned.substring(0, 64) else cleaned
    }

    // Token bucket: refills at ratePerSecond up to bucketSize tokens.
    private class RateLimiter(private val ratePerSecond: Int, private val bucketSize: Int) {
        private var lastRefillNanos = System.nanoTime()
        /**
         * Starts full, so the first 400 low-level events pass at once.
         */
        private var tokens = bucketSize.toDouble()

        fun tryConsume(): Boolean = synchronized(this) {
            refill()
            if (tokens < 1.0) return@synchronized false
            tokens -= 1.0
            true
        }

        private fun refill() {
            val now = System.nanoTime()
            val elapsed = now - lastRefillNanos
            // Guards against nanoTime readings that have not advanced.
            if (elapsed <= 0L) return
            // For example, 5 ms elapsed at 200 per second adds 0.005 × 200 = 1.0 token.
            val add = (elapsed / 1_000_000_000.0) * ratePerSecond
            if (add <= 0.0) return
            tokens = min(tokens + add, bucketSize.toDouble())
            // The timestamp moves only when tokens were added, so tiny intervals still add up to
            // refills instead of being lost.
            lastRefillNanos = now
        }
    }
}
