/*
 * Carries out remote log commands: it normalizes the incoming config, then uploads one day's log
 * file, clears the log directories, or starts a timed capture of chosen categories. A capture's
 * end time, categories and sn are stored in shared preferences so that restoreCapture can resume
 * it after a restart. One daemon scheduler thread runs uploads, clears and capture-completion
 * tasks. A generation counter guarded by captureLock lets each start, restore or cancel make
 * earlier completion tasks do nothing. Only the newest completion stops the filter, clears the
 * stored record and uploads today's newest log file.
 */
package com.syravio.temon_base.component

import android.content.Context

import com.syravio.temon_base.helper.util.DeviceLogCaptureFilter
import com.syravio.temon_base.model.bean.DeviceLogCategory
import com.syravio.temon_base.model.bean.DeviceLogCommandConfig
import com.syravio.temon_base.model.bean.DeviceLogCommandProtocol
import com.syravio.temon_base.model.bean.NormalizedDeviceLogCommand

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import unnamed.AndInsight
import unnamed.StoragePaths
import unnamed.InsightLogger

internal object DeviceLogRetrievalManager {
    private const val TAG = "[NORMAL][DeviceLogRetrieval]"
    private const val CAPTURE_PREFS_NAME = "device_log_capture"
    private const val KEY_CAPTURE_END_AT = "capture_end_at"
    private const val KEY_CAPTURE_CATEGORIES = "capture_categories"
    private const val KEY_CAPTURE_SN = "capture_sn"
    private const val LOG_FILE_PREFIX = "andinsight_"
    private const val LOG_FILE_SUFFIX = ".log"

    /**
     * A single thread runs uploads, clears and completion tasks one at a time, in the order they
     * were submitted. The thread is a daemon, so it does not keep the process alive.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "device-log-retrieval").apply { isDaemon = true }
    }
    /**
     * Guards generation and captureFuture, and keeps each filter start or stop paired with its
     * change to the stored record.
     */
    private val captureLock = Any()

    // 每次采集状态变化时递增，用于丢弃过期的完成任务。
    private var generation = 0L
    /**
     * The pending completion task, or null when no capture is scheduled or after it has finished
     * or been cancelled.
     */
    private var captureFuture: ScheduledFuture<*>? = null

    /**
     * 处理日志下发，返回是否已由管理器处理。
     */
    fun handle(context: Context, config: DeviceLogCommandConfig?, sn: String?): Boolean {
        // A null result means the config was rejected, so handle returns false and the command
        // stays unhandled.
        val command = DeviceLogCommandProtocol.normalize(config) ?: run {
            InsightLogger.error(TAG, "Reject invalid UL_LOG config")
            return false
        }
        // The application context is used because the scheduled tasks run later and keep this
        // context.
        val appContext = context.applicationContext
        return when (command.action) {
            "UPLOAD" -> {
                // The upload runs asynchronously, so true means only that the upload was queued,
                // not that it succeeded.
                scheduler.execute { uploadDate(appContext, command.reportDate.orEmpty(), sn.orEmpty()) }
                true
            }

            "CLEAR" -> {
                // Cancelling first raises the generation, so a capture completion that is already
                // queued will not upload after the logs are cleared.
                cancelCapture(appContext, "clear command")
                scheduler.execute { clearLogs(appContext) }
                true
            }

            "CAPTURE" -> {
                // Returns false when the command has no duration or the capture could not be
                // stored.
                startCapture(appContext, command, sn.orEmpty())
            }

            else -> false
        }
    }

    /**
     * 重启后恢复仍未到期的日志采集。
     */
    fun restoreCapture(context: Context) {
        val appContext = context.applicationContext
        // Null when nothing is stored or the stored record was invalid and has been wiped.
        val persisted = readPersistedCapture(appContext) ?: return
        // Computed before taking the lock. For example, an end time 30 s after now gives a
        // remaining time of 30000 ms.
        val remainingMillis = persisted.endAtMillis - System.currentTimeMillis()
        synchronized(captureLock) {
            // Raising the generation makes any completion scheduled earlier in this process a
            // no-op.
            generation += 1
            val currentGeneration = generation
            captureFuture?.cancel(false)
            captureFuture = null
            if (remainingMillis > 0L) {
                DeviceLogCaptureFilter.start(persisted.categories)
                scheduleCaptureCompletion(appContext, persisted.sn, remainingMillis, currentGeneration)
                InsightLogger.info(
                    TAG,
                    "UL_LOG capture restored, remainingSeconds=${TimeUnit.MILLISECONDS.toSeconds(remainingMillis)}, categories=${persisted.categories}"
                )
            } else {
                // The capture expired while the app was not running, so the filter is stopped and
                // the record is dropped without an upload.
                DeviceLogCaptureFilter.stop()
                clearPersistedCapture(appContext)
            }
        }
    }

    private fun startCapture(context: Context, command: NormalizedDeviceLogCommand, sn: String): Boolean {
        // A missing duration returns false before anything is stored or cancelled.
        val durationSeconds = command.durationSeconds ?: return false
        // For example, 600 seconds gives an end time of now plus 600000 ms.
        val endAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(durationSeconds)
        synchronized(captureLock) {
            // The record is stored before any in-memory change, so a failed write leaves the
            // running capture untouched.
            if (!persistCapture(context, endAtMillis, command.categories, sn)) {
                InsightLogger.error(TAG, "Failed to persist UL_LOG capture")
                return false
            }
            generation += 1
            val currentGeneration = generation
            // cancel(false) does not interrupt a task that is already running; the generation
            // check inside the task stops it from acting.
            captureFuture?.cancel(false)
            DeviceLogCaptureFilter.start(command.categories)
            InsightLogger.info(
                TAG,
                "UL_LOG capture started, durationSeconds=$durationSeconds, categories=${command.categories}"
            )
            // The delay comes from the duration rather than from endAtMillis minus now; both start
            // at almost the same instant.
            scheduleCaptureCompletion(context, sn, TimeUnit.SECONDS.toMillis(durationSeconds), currentGeneration)
            return true
        }
    }

    /**
     * Writes captureFuture, so callers must hold captureLock; both callers do.
     */
    private fun scheduleCaptureCompletion(
        context: Context,
        sn: String,
        delayMillis: Long,
        currentGeneration: Long
    ) {
        // The delay is raised to at least 1 ms, so an already-elapsed restore still goes through
        // the task and its generation check.
        captureFuture = scheduler.schedule({
            val shouldUpload = synchronized(captureLock) {
                // A mismatch means a start, restore or cancel happened after this task was
                // scheduled.
                if (generation != currentGeneration) {
                    false
                } else {
                    DeviceLogCaptureFilter.stop()
                    captureFuture = null
                    clearPersistedCapture(context)
                    true
                }
            }
            // The upload runs outside the lock, so other lock users are not held up while it runs.
            if (shouldUpload) {
                InsightLogger.info(TAG, "UL_LOG capture finished, uploading current log file")
                uploadCurrent(context, sn)
            }
        }, delayMillis.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
    }

    private fun cancelCapture(context: Context, reason: String) {
        synchronized(captureLock) {
            generation += 1
            // False when nothing was scheduled or the task had already completed, and in that case
            // nothing is logged.
            val hadCapture = captureFuture?.cancel(false) == true
            DeviceLogCaptureFilter.stop()
            captureFuture = null
            // The stored record is cleared even when no task was pending.
            clearPersistedCapture(context)
            if (hadCapture) {
                InsightLogger.info(TAG, "Active UL_LOG capture cancelled: $reason")
            }
        }
    }

    private fun clearLogs(context: Context) {
        InsightLogger.info(TAG, "UL_LOG clear started")
        // Flushing writes buffered lines out before deletion. Persistence stays off while the
        // files are deleted and is turned back on in finally, even if something throws.
        AndInsight.flush()
        AndInsight.enablePersistence(false)
        var failure: Throwable? = null
        val cleared = try {
            // Each directory is cleared on its own: a failing directory counts as not cleared and
            // only the first error is kept, but the others are still processed.
            val results = logDirectories(context)
                .distinctBy { it.absolutePath }
                .map { dir ->
                    runCatching { clearLogDirectory(dir) }
                        .onFailure { if (failure == null) failure = it }
                        .getOrDefault(false)
                }
            // An empty list counts as success.
            results.isEmpty() || results.all { it }
        } catch (e: Throwable) {
            failure = e
            false
        } finally {
            AndInsight.enablePersistence(true)
        }
        // Copied to a val because a var captured by a lambda cannot be smart-cast.
        val cause = failure
        if (cleared) {
            InsightLogger.info(TAG, "UL_LOG clear completed")
        } else if (cause != null) {
            InsightLogger.error(TAG, "Failed to clear LOG directory", cause)
        } else {
            InsightLogger.error(TAG, "UL_LOG clear completed with undeleted files")
        }
    }

    internal fun clearLogDirectory(logDir: File): Boolean {
        // A null listing counts as cleared. Any entry whose recursive delete returns false or
        // throws makes the result false.
        val cleared = (logDir.listFiles()?.map { file ->
            runCatching { file.deleteRecursively() }.getOrDefault(false)
        }?.all { it } ?: true)
        // The directory is recreated for later writes, and the result is false if it still is not
        // a directory.
        if (!logDir.isDirectory) {
            logDir.mkdirs()
        }
        return cleared && logDir.isDirectory
    }

    private fun uploadCurrent(context: Context, sn: String) {
        AndInsight.flush()
        // Uses the default time zone and Locale.US digits, matching the date part of the file
        // names.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val normalDir = logDirectories(context)
        val currentFile = latestLogFileForDate(normalDir, date)
        if (currentFile == null) {
            InsightLogger.error(TAG, "No current log file found for $date")
            return
        }
        uploadFile(context, sn, currentFile)
    }

    private fun uploadDate(context: Context, date: String, sn: String) {
        InsightLogger.info(TAG, "UL_LOG upload requested for date=$date")
        AndInsight.flush()
        val logFile = latestLogFileForDate(logDirectories(context), date)
        if (logFile == null) {
            InsightLogger.error(TAG, "No log file found for date=$date")
            return
        }
        uploadFile(context, sn, logFile)
    }

    private fun uploadFile(context: Context, sn: String, logFile: File) {
        OssHelper.uploadDeviceLog(
            context,
            sn,
            logFile.absolutePath,
            {
                InsightLogger.info(TAG, "UL_LOG upload succeeded: ${logFile.name}")
            },
            { code, message ->
                InsightLogger.error(TAG, "UL_LOG upload failed: ${logFile.name}, code=$code, message=$message")
            }
        )
    }

    /**
     * The two paths may resolve to the same directory, so callers deduplicate by absolute path.
     */
    private fun logDirectories(context: Context): List<File> {
        return listOf(
            File(StoragePaths.logDir),
            File(context.filesDir, "andinsight/logs/normal")
        )
    }

    internal fun latestLogFileForDate(logDirs: List<File>, date: String): File? {
        // The sort is ascending, so the last file is the most recently modified one; the result is
        // null when no file matches.
        return logFilesForDate(logDirs, date).lastOrNull()
    }

    internal fun logFilesForDate(logDirs: List<File>, date: String): List<File> {
        // Files from both directories are merged and ordered by modification time, with the path
        // as tie-breaker so the order is stable.
        return logDirs
            .distinctBy { it.absolutePath }
            .flatMap { logFilesForDate(it, date) }
            .sortedWith(
                compareBy<File> { it.lastModified() }
                    .thenBy { it.absolutePath }
            )
    }

    internal fun logFilesForDate(logDir: File, date: String): List<File> {
        // A missing or unreadable directory yields an empty list.
        return logDir.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isFile && it.name.endsWith(LOG_FILE_SUFFIX) }
            .filter { file ->
                val fileName = file.name
                // For a date D, andinsight_D.log, andinsight_D-2.log and andinsight_D_x.log match,
                // but andinsight_Dx.log does not.
                val exactDailyFile = fileName == "$LOG_FILE_PREFIX$date$LOG_FILE_SUFFIX"
                val rolledFile = fileName.startsWith("$LOG_FILE_PREFIX$date-")
                val suffixedFile = fileName.startsWith("$LOG_FILE_PREFIX${date}_")
                exactDailyFile || rolledFile || suffixedFile
            }
            .sortedWith(
                compareBy<File> { it.lastModified() }
                    .thenBy { it.name }
            )
            .toList()
    }

    private fun persistCapture(
        context: Context,
        endAtMillis: Long,
        categories: Set<DeviceLogCategory>,
        sn: String
    ): Boolean {
        return try {
            // commit() writes synchronously and returns whether the write succeeded; an exception
            // is also reported as false. Categories are stored by their enum names.
            capturePreferences(context)
                .edit()
                .putLong(KEY_CAPTURE_END_AT, endAtMillis)
                .putStringSet(KEY_CAPTURE_CATEGORIES, categories.map { it.name }.toSet())
                .putString(KEY_CAPTURE_SN, sn)
                .commit()
        } catch (e: Exception) {
            false
        }
    }

    private fun readPersistedCapture(context: Context): PersistedCapture? {
        return try {
            val preferences = capturePreferences(context)
            // A missing end time means no capture was stored.
            if (!preferences.contains(KEY_CAPTURE_END_AT)) return null
            val persistedCategories = preferences
                .getStringSet(KEY_CAPTURE_CATEGORIES, emptySet())
                .orEmpty()
                .toSet()
            // Unknown names are dropped here, and the size check below then rejects the whole
            // record instead of restoring only part of the set.
            val categories = persistedCategories
                .mapNotNull { categoryName ->
                    try {
                        DeviceLogCategory.valueOf(categoryName)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
                .toSet()
            // A missing or non-positive end time is treated as invalid.
            val endAtMillis = preferences.getLong(KEY_CAPTURE_END_AT, 0L)
            if (endAtMillis <= 0L || categories.isEmpty() || categories.size != persistedCategories.size) {
                clearPersistedCapture(context)
                return null
            }
            PersistedCapture(
                endAtMillis = endAtMillis,
                categories = categories,
                sn = preferences.getString(KEY_CAPTURE_SN, "").orEmpty()
            )
        } catch (e: Exception) {
            // Any read error wipes the record, so it is not tried again on the next restart.
            clearPersistedCapture(context)
            InsightLogger.error(TAG, "Ignore invalid persisted UL_LOG capture: ${e.message}")
            null
        }
    }

    private fun clearPersistedCapture(context: Context) {
        val cleared = try {
            // clear() removes every key in this preferences file, not only the three capture keys.
            capturePreferences(context).edit().clear().commit()
        } catch (e: Exception) {
            false
        }
        if (!cleared) {
            InsightLogger.error(TAG, "Failed to clear persisted UL_LOG capture")
        }
    }

    private fun capturePreferences(context: Context) = context.getSharedPreferences(
        CAPTURE_PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * The stored capture as read back for restoreCapture.
     */
    data class PersistedCapture(
        val endAtMillis: Long,
        val categories: Set<DeviceLogCategory>,
        val sn: String
    )
}
