package unnamed

import android.content.Context
import android.util.Log

/**
 * Facade of the log engine: holds the [InsightConfig] and the [EventLogger] built from it, with a
 * logcat sink, a file appender for the normal levels (config.normalLogDir, files "andinsight-*")
 * and one for crashes (config.crashLogDir, one file per crash). Until [configure] runs, records go
 * to logcat only.
 */
object LogInitializer {
    private const val INTERNAL_TAG = "AndInsight-Internal"
    private val lock = Any()

    @Volatile
    private var config: InsightConfig? = null

    @Volatile
    private var logger: EventLogger? = null

    @Volatile
    private var persistence = true

    private val fallback = LogcatSink()

    /** Applies [transform] to the current configuration (a default one on the first call) and rebuilds the pipeline. */
    fun configure(context: Context, transform: (InsightConfig) -> InsightConfig) {
        synchronized(lock) {
            val current = config ?: InsightConfig(context.applicationContext)
            val next = transform(current)
            if (next == config && logger != null) return
            config = next
            rebuild()
        }
    }

    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        val event = LogEvent(System.currentTimeMillis(), level, tag, message, throwable, Thread.currentThread().name)
        val current = logger
        if (current == null || !current.log(event)) {
            runCatching { fallback.write(event) }
        }
    }

    fun flush() {
        logger?.flush()
    }

    /** Turns the file appenders off (closing their files) or on again; logcat output stays. */
    fun setPersistence(enabled: Boolean) {
        synchronized(lock) {
            if (persistence == enabled) return
            persistence = enabled
            if (config != null) rebuild()
        }
    }

    private fun rebuild() {
        val cfg = config ?: return
        val sinks = ArrayList<Transport>(3)
        if (cfg.enableConsole) sinks.add(LogcatSink(cfg.consoleMinLevel))
        if (persistence && cfg.enableFile && cfg.fileLevels.isNotEmpty()) {
            sinks.add(
                FileAppender(
                    cfg.normalLogDir,
                    InsightConfig.sanitizeFileSize(cfg.maxFileSize),
                    cfg.maxFileCount,
                    cfg.normalRetentionDays,
                    enabledLevels = cfg.fileLevels - LogLevel.CRASH,
                )
            )
        }
        if (persistence && cfg.enableCrashFile) {
            sinks.add(
                FileAppender(
                    cfg.crashLogDir,
                    InsightConfig.sanitizeFileSize(cfg.maxFileSize),
                    cfg.maxFileCount,
                    cfg.crashRetentionDays,
                    "crash",
                    usePreciseTimestampFileName = true,
                    singleEventPerFile = true,
                    enabledLevels = setOf(LogLevel.CRASH),
                )
            )
        }
        val started = sinks.filter { sink ->
            runCatching { sink.start() }.onFailure { Log.e(INTERNAL_TAG, "Appender failed to start", it) }.isSuccess
        }
        val next = EventLogger(
            config = cfg,
            appenders = started,
            interceptorFailureStrategy = EventAction.CONTINUE_WITH_ORIGINAL,
            onInterceptorError = { interceptor, _, error ->
                Log.e(INTERNAL_TAG, "Interceptor ${interceptor::class.java.simpleName} failed", error)
            },
            onAppenderError = { appender, _, error ->
                Log.e(INTERNAL_TAG, "Appender ${appender::class.java.simpleName} failed", error)
            },
            onAppenderStartError = { appender, error ->
                Log.e(INTERNAL_TAG, "Appender ${appender::class.java.simpleName} failed to start", error)
            },
        )
        val old = logger
        logger = next
        old?.flush()
        old?.closeAppenders(emptySet())
    }
}
