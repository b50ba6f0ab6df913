package unnamed

import android.os.SystemClock

/**
 * Marks the span of a running self-update (page opened until its download/install jobs end) and
 * logs how long it took.
 */
object UpdateTrace {

    @Volatile
    private var startedAt = 0L

    fun markStart() {
        startedAt = SystemClock.elapsedRealtime()
        InsightLogger.info("[UPDATE]", "升级流程开始")
    }

    fun markEnd() {
        val started = startedAt
        startedAt = 0L
        val elapsed = if (started > 0L) SystemClock.elapsedRealtime() - started else -1L
        InsightLogger.info("[UPDATE]", "升级流程结束: elapsedMs=$elapsed")
    }
}
