/*
 * Settings for log output: console and file switches, log directories under the app's files
 * directory, file size and count limits, retention days, and which levels reach file.
 */
package unnamed

import android.content.Context
import java.io.File

data class InsightConfig(
    val context: Context,
    val enableConsole: Boolean = true,
    val enableFile: Boolean = true,
    val enableCrashFile: Boolean = true,
    val consoleMinLevel: LogLevel = LogLevel.VERBOSE,
    val normalLogDir: File = File(context.filesDir, "andinsight/logs/normal"),
    val crashLogDir: File = File(context.filesDir, "andinsight/logs/crash"),
    val maxFileSize: Long = 5 * 1024 * 1024L,
    val maxFileCount: Int = 30,
    val normalRetentionDays: Int = 30,
    val crashRetentionDays: Int = 30,
    val maxPendingEvents: Int = 1000,
    val interceptors: List<LogCaptureInterceptor> = emptyList(),
    val fileLevels: Set<LogLevel> = setOf(LogLevel.WARN, LogLevel.ERROR)
) {
    companion object {
        fun sanitizeFileSize(value: Long): Long {
            // Zero or negative sizes fall back to the same 5 MiB default as maxFileSize, so 0 or
            // -1 gives 5242880; positive values pass through unchanged.
            return if (value <= 0L) 5 * 1024 * 1024L else value
        }
    }
}
