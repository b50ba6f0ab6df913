/*
 * Writes formatted log events to size- and day-rotated files on one background writer thread,
 * while CRASH events are written synchronously on the caller's thread under the same lock. write
 * filters by enabled level, then either writes a CRASH event directly or queues the event on a
 * one-thread executor with a bounded queue. Both paths reach writeEvent, which formats the line,
 * calls prepareForWrite to choose or open the target file, and writes it. prepareForWrite combines
 * directory selection with fallback, disk-space reclamation, total, daily and age-based file
 * limits, and sequence-numbered file naming. Write failures start an exponential backoff, during
 * which recovery probes run and lower-level events are dropped, and after close events are ignored
 * or, for CRASH, rejected.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class FileAppender(
    private val logDir: File,
    private val maxFileSize: Long,
    maxFileCount: Int,
    maxRetentionDays: Int = 0,
    fileNamePrefix: String = "andinsight",
    usePreciseTimestampFileName: Boolean = false,
    private val singleEventPerFile: Boolean = false,
    private val enabledLevels: Set<LogLevel> = setOf(),
) : Transport {
    // 队列满丢弃、写入失败、退避丢弃以及恢复探测的计数。
    private val queueFullDropCount = AtomicLong(0)
    private val writeFailureCount = AtomicLong(0)
    private val backoffDropCount = AtomicLong(0)
    private val recoveryAttemptCount = AtomicLong(0)
    private val recoverySuccessCount = AtomicLong(0)
    /**
     * Set once by close and read by write, flush and each queued task's finally block, which
     * closes the file once the queue drains.
     */
    private val closed = AtomicBoolean(false)

    // 保护文件句柄的打开、写入与关闭。
    private val lock = Any()
    /**
     * Set by the thread factory to the single worker thread, so close and flush can tell when they
     * run inside a queued task and must not wait on the executor. Rejected tasks, whether the
     * 4096-slot queue is full or the executor is shut down, go to the rejection handler below,
     * which counts and logs them instead of throwing.
     */
    private val writerThread = AtomicReference<Thread?>()

    // appender 直接实现 Transport；单个后台线程同时保证队列顺序和文件句柄所有权。
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(QUEUE_CAPACITY),
        { r ->
            val thread = Thread(r, "AndInsight-FileAppender")
            writerThread.set(thread)
            thread
        },
        { _, _ -> countQueueFullDrop() }
    )

    /**
     * dateFormat and timestampFormat are used only while holding lock, from prepareForWrite,
     * openFile and buildFileName, which serializes these non-thread-safe SimpleDateFormat
     * instances.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timestampFormat = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US)
    /**
     * Guarded by synchronizing on itself in formatEvent, which runs outside lock on either the
     * caller thread (CRASH) or the writer thread.
     */
    val eventFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * A count below 1 becomes 1, a retention of 0 or less disables age-based deletion, and a blank
     * prefix falls back to the default.
     */
    private val maxFileCount = maxFileCount.coerceAtLeast(MIN_MAX_FILE_COUNT)
    private val maxRetentionDays = maxRetentionDays.coerceAtLeast(0)
    private val filePrefix = fileNamePrefix.trim().ifEmpty { "andinsight" }
    private val preciseTimestampNames = usePreciseTimestampFileName
    /**
     * Continuing the day's latest file and the per-day five-file cap apply only to date-named
     * files that hold many events each.
     */
    private val dailyRotation = !usePreciseTimestampFileName && !singleEventPerFile
    @SuppressLint("UsableSpace")
    private var usableSpaceReader: (File) -> Long = File::getUsableSpace
    private var fallbackDir: File? = null
    /**
     * When set, the next day change opens the sequence after the day's latest file instead of
     * appending to it, and is then cleared.
     */
    private var rolloverPending = false
    /**
     * Directory actually written to: logDir, or fallbackDir after logDir becomes unusable, until
     * ensureLogDirectory moves back.
     */
    private var activeLogDir: File = logDir
    private var deleteFile: (File) -> Boolean = File::delete
    /**
     * State of the open file, owned by lock: currentDay is the yyyy-MM-dd of the open file and
     * null forces a reopen on the next write; currentSequence is the 0-based index passed to
     * buildFileName; bytesWritten tracks the file size for rollover, starting from its length on
     * open.
     */
    private var currentDay: String? = null
    private var currentSequence = 0
    private var currentFile: File? = null
    private var fileStream: FileOutputStream? = null
    private var writer: BufferedWriter? = null
    private var bytesWritten = 0L
    private var lastDirCheckTime = 0L
    /**
     * Monotonic time source for backoff, sync and check intervals; retention uses wall-clock time
     * instead because it compares against file modification times.
     */
    private var clock: () -> Long = { SystemClock.elapsedRealtime() }
    private var lastSyncTime = 0L

    /**
     * retryAtTime is the clock value before which writes are in backoff; lastErrorTime throttles
     * ERROR-or-higher events during backoff.
     */
    private var consecutiveFailures = 0
    private var retryAtTime = 0L
    private var lastErrorTime = 0L
    private var lastRecoveryAttempt = 0L
    private var lastDirRecoveryTime = 0L
    /**
     * Invoked just before each line is written; does nothing by default.
     */
    private var flushHook: () -> Unit = {}
    /**
     * Byte size of the separator that BufferedWriter.newLine writes, added to each line so
     * bytesWritten follows the real file length.
     */
    private val newlineLength: Long =
        (System.getProperty("line.separator") ?: "\n").toByteArray(CHARSET).size.toLong()

    override fun write(event: LogEvent) {
        // With the default empty set, nothing passes this filter and nothing is written.
        if (event.level !in enabledLevels) {
            return
        }
        if (closed.get()) {
            // After close, CRASH events throw so the caller learns the crash was not recorded;
            // other levels are silently ignored.
            if (event.level == LogLevel.CRASH) {
                throw RejectedExecutionException("FileAppender is closed")
            }
            return
        }
        // CRASH events skip the queue and the backoff check and are written and synced on the
        // calling thread; failures still update the backoff state and are rethrown.
        if (event.level == LogLevel.CRASH) {
            try {
                writeEvent(event)
                resetFailureState()
            } catch (t: Throwable) {
                onWriteFailure(t)
                throw t
            }
            return
        }
        try {
            executor.execute {
                try {
                    // During backoff a recovery probe runs first, and on success it clears
                    // retryAtTime so this event is written normally.
                    val currentTime = clock.invoke()
                    if (currentTime < retryAtTime) {
                        tryRecover(currentTime)
                    }
                    // Still in backoff: levels with an ordinal below ERROR are dropped, and higher
                    // ones go through at most once per 200 ms. Example: an ERROR at t=1000 is
                    // attempted, one at t=1150 is dropped, one at t=1200 is attempted.
                    if (currentTime < retryAtTime) {
                        val level = event.level.ordinal
                        if (level < LogLevel.ERROR.ordinal) {
                            countBackoffDrop()
                            return@execute
                        }
                        if (currentTime - lastErrorTime < ERROR_RETRY_INTERVAL_MS) {
                            countBackoffDrop()
                            return@execute
                        }
                        lastErrorTime = currentTime
                    }
                    try {
                        writeEvent(event)
                        resetFailureState()
                        // Flushes only when no other task is waiting, so a burst of queued events
                        // shares one flush.
                        if (executor.queue.isEmpty()) {
                            flushWriter()
                        }
                    } catch (t: Throwable) {
                        // The failure is absorbed so the worker keeps running; it only extends the
                        // backoff.
                        onWriteFailure(t)
                    }
                } finally {
                    // After close, the task that finds the queue empty releases the file handle.
                    if (closed.get() && executor.queue.isEmpty()) {
                        closeWriter()
                    }
                }
            }
        } catch (e: RejectedExecutionException) {
            // The executor's handler normally receives rejections; this counts any that surface as
            // an exception instead.
            countQueueFullDrop()
        }
    }

    override fun close() {
        // compareAndSet lets only the first call proceed; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        // From inside a queued task, awaiting termination would wait on this same thread, so
        // pending tasks are discarded and counted, and the running task's finally block closes the
        // file since the queue is now empty.
        if (isWriterThread()) {
            val dropped = executor.shutdownNow()
            logAbandonedTasks(dropped.size)
            return
        }
        // Queued events get up to 2 s to drain; the rest are then discarded and the running task
        // gets 1 s more.
        executor.shutdown()
        var terminated = false
        try {
            terminated = executor.awaitTermination(2000, TimeUnit.MILLISECONDS)
            if (!terminated) {
                val dropped = executor.shutdownNow()
                logAbandonedTasks(dropped.size)
                terminated = executor.awaitTermination(1000, TimeUnit.MILLISECONDS)
            }
        } catch (e: InterruptedException) {
            val dropped = executor.shutdownNow()
            logAbandonedTasks(dropped.size)
            Thread.currentThread().interrupt()
        }
        // The file is closed only once the worker has stopped, so a running write is not cut off;
        // in single-event mode every write already closed its file.
        if (terminated && !singleEventPerFile) {
            closeWriter()
        }
    }

    override fun flush() {
        if (closed.get()) {
            return
        }
        // Submitting and waiting from inside a queued task would block on this same thread, so the
        // flush runs directly.
        if (isWriterThread()) {
            flushWriter()
            return
        }
        try {
            // Running the flush on the writer thread orders it after all earlier queued events;
            // timeouts and task errors are ignored.
            executor.submit {
                flushWriter()
            }.get(2000, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
        }
    }

    private fun flushWriter() {
        synchronized(lock) {
            try {
                // Flush errors are swallowed; flushing is best-effort here.
                writer?.flush()
            } catch (t: Throwable) {
            }
        }
    }

    private fun tryRecover(currentTime: Long) {
        // Probes at most once per 15 s: closes the file, re-validates the directory (possibly
        // switching to or from the fallback), prunes files and checks that 100 MiB is free with no
        // payload. Success clears backoff, and resetting currentDay makes the next write reopen
        // through prepareForWrite.
        if (currentTime - lastRecoveryAttempt < RECOVERY_PROBE_INTERVAL_MS) {
            return
        }
        lastRecoveryAttempt = currentTime
        val attempts = recoveryAttemptCount.incrementAndGet()
        try {
            synchronized(lock) {
                closeWriter()
                ensureLogDirectory()
                enforceMaxFileCount(null)
                ensureDiskSpace(0L)
                currentDay = null
                currentSequence = 0
            }
            resetFailureState()
            recoverySuccessCount.incrementAndGet()
            // Logs the first attempt and every 100th after it, so a lasting failure doesn't flood
            // the log.
            if (attempts == 1L || attempts % FAILURE_LOG_INTERVAL == 0L) {
                Log.i(TAG, "FileAppender recovery probe succeeded, attempts: $attempts")
            }
        } catch (t: Throwable) {
            if (attempts == 1L || attempts % FAILURE_LOG_INTERVAL == 0L) {
                Log.w(TAG, "FileAppender recovery probe failed, attempts: $attempts", t)
            }
        }
    }

    private fun syncIfNeeded(level: LogLevel) {
        val now = clock.invoke()
        // Runs under lock after each write; fd.sync asks the OS to push the bytes to the storage
        // device, not only into its cache.
        if (level == LogLevel.CRASH || now - lastSyncTime >= SYNC_INTERVAL_MS) {
            writer?.flush()
            fileStream?.fd?.sync()
            lastSyncTime = now
        }
    }

    private fun countBackoffDrop() {
        val count = backoffDropCount.incrementAndGet()
        if (count == 1L || count % DROP_LOG_INTERVAL == 0L) {
            Log.w(TAG, "FileAppender in backoff, dropped events: $count")
        }
    }

    private fun countQueueFullDrop() {
        val count = queueFullDropCount.incrementAndGet()
        if (count == 1L || count % DROP_LOG_INTERVAL == 0L) {
            Log.w(TAG, "FileAppender queue full, dropped events: $count")
        }
    }

    private fun logAbandonedTasks(taskCount: Int) {
        if (taskCount <= 0) {
            return
        }
        // Tasks discarded by shutdownNow are added to the queue-full drop count.
        val total = queueFullDropCount.addAndGet(taskCount.toLong())
        Log.w(TAG, "FileAppender shutdown abandoned tasks: $taskCount, total dropped: $total")
    }

    private fun isWriterThread(): Boolean {
        return Thread.currentThread() === writerThread.get()
    }

    private fun onWriteFailure(t: Throwable) {
        val failures = writeFailureCount.incrementAndGet()
        // Backoff doubles from 1 s with each consecutive failure, capped at 60 s: the 1st failure
        // waits 1000 ms, the 3rd 4000 ms, and the 7th would be 64000 and is capped to 60000.
        consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(MAX_BACKOFF_ATTEMPTS)
        val backoffSteps = (consecutiveFailures - 1).coerceAtLeast(0)
        var backoffMs = INITIAL_BACKOFF_MS
        repeat(backoffSteps) {
            backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
        retryAtTime = clock.invoke() + backoffMs
        if (failures == 1L || failures % FAILURE_LOG_INTERVAL == 0L) {
            Log.e(TAG, "FileAppender write failed, failures: $failures", t)
        }

        // Full or read-only storage is recognized only from the exception message text and only
        // adds a log line.
        if (t is IOException) {
            val message = t.message.orEmpty()
            val storageFailure = message.contains("ENOSPC", ignoreCase = true) ||
                message.contains("No space", ignoreCase = true) ||
                message.contains("EROFS", ignoreCase = true) ||
                message.contains("Read-only", ignoreCase = true)
            if (storageFailure) {
                Log.e(TAG, "FileAppender storage unavailable: $message")
            }
        }
    }

    /**
     * Called after any successful write or recovery probe, ending backoff at once.
     */
    private fun resetFailureState() {
        consecutiveFailures = 0
        retryAtTime = 0L
        lastErrorTime = 0L
    }

    /** 格式化事件并写入当前日志文件；单事件文件模式下写入前后都会关闭文件。*/
    internal fun writeEvent(event: LogEvent) {
        // Formatting runs outside lock; the UTF-8 byte count plus the separator is the room that
        // prepareForWrite must secure.
        val line = formatEvent(event)
        val lineBytes = line.toByteArray(CHARSET).size.toLong()
        // CRASH 事件在调用线程直接写入，其余事件由后台线程写入，二者通过同一把锁串行。
        synchronized(lock) {
            // Every write in single-event mode starts from a closed state, so prepareForWrite
            // takes the day-change path and picks a fresh file name.
            if (singleEventPerFile) {
                closeWriter()
                currentDay = null
                currentSequence = 0
            }

            try {
                val totalBytes = lineBytes + newlineLength
                prepareForWrite(event.timestamp, totalBytes)
                // If prepareForWrite left no writer open, the write fails through the caller's
                // failure handling.
                val activeWriter = writer ?: throw IOException("File writer is unavailable")
                flushHook.invoke()
                activeWriter.write(line)
                activeWriter.newLine()
                bytesWritten += lineBytes + newlineLength
                syncIfNeeded(event.level)
            } finally {
                if (singleEventPerFile) {
                    closeWriter()
                }
            }
        }
    }

    /**
     * Produces "time | LEVEL | thread | tag | message", with the message cut to 4096 chars and an
     * optional stack trace, cut to 16384 chars, on the following lines.
     */
    private fun formatEvent(event: LogEvent): String {
        val time = synchronized(eventFormat) {
            eventFormat.format(Date(event.timestamp))
        }
        val line = buildString {
            append(time)
            append(" | ")
            append(levelName(event.level))
            append(" | ")
            append(event.threadName)
            append(" | ")
            append(event.tag)
            append(" | ")
            append(truncate(event.message, MAX_MESSAGE_LENGTH))
        }
        val throwable = event.throwable ?: return line
        return line + "\n" + truncate(stackTraceOf(throwable), MAX_STACK_TRACE_LENGTH)
    }

    private fun levelName(level: LogLevel): String {
        return level.name
    }

    private fun stackTraceOf(throwable: Throwable): String {
        val stringWriter = StringWriter()
        PrintWriter(stringWriter).use { printWriter ->
            throwable.printStackTrace(printWriter)
        }
        return stringWriter.toString().trimEnd()
    }

    /**
     * Lengths count UTF-16 chars, not bytes; the marker adds 14 characters beyond maxLength.
     */
    private fun truncate(value: String, maxLength: Int): String {
        if (value.length <= maxLength) {
            return value
        }
        return value.substring(0, maxLength) + "...(truncated)"
    }

    private fun prepareForWrite(timestamp: Long, payloadSize: Long) {
        ensureLogDirectory()
        // A payload bigger than a whole file could never fit, and the rollover loop below would
        // open new files forever, so it is rejected up front.
        if (maxFileSize > 0 && payloadSize > maxFileSize) {
            throw IllegalStateException(
                "Log payload exceeds max file size: payload=$payloadSize max=$maxFileSize"
            )
        }
        val now = clock.invoke()
        val shouldCheckDirectory = now - lastDirCheckTime >= DIR_CHECK_INTERVAL_MS
        var fileMissingOrClosed = false
        // 定期执行文件总数和每日文件数限制。
        if (shouldCheckDirectory) {
            enforceMaxFileCount(currentFile)
            currentDay?.let { currentDayValue ->
                if (dailyRotation) {
                    enforceDailyFileLimit(currentDayValue, currentFile)
                }
            }
            lastDirCheckTime = now
        }
        // 在创建或续写文件前准备空间，避免先超额写入再清理。
        ensureDiskSpace(payloadSize)
        val day = dateFormat.format(Date(timestamp))
        // currentDay is null after every close-and-reset, so this branch also covers the first
        // write, recovery and directory switches.
        if (currentDay != day) {
            // 日期变化后续写当天最新的轮转文件；目录切换待处理时则从下一序号开始。
            closeWriter()
            currentDay = day
            val latestFile = if (dailyRotation) {
                findLatestDailyFile(day)
            } else {
                null
            }
            // parseDailyFile counts from 1 while buildFileName counts from 0: if the latest file
            // is "prefix_day-3.log" (sequence 3, index 2), without pending rollover it is reopened
            // for append at index 2; with rollover pending, index 3 creates "prefix_day-4.log".
            currentSequence = if (rolloverPending && latestFile != null) {
                currentSequence = latestFile.sequence
                openFile(timestamp, currentSequence)
            } else {
                currentSequence = if (latestFile != null) latestFile.sequence - 1 else 0
                openFile(timestamp, currentSequence, latestFile?.file)
            }
            rolloverPending = false
            fileMissingOrClosed = true
        } else if (currentFile == null || writer == null) {
            // 当前没有打开的文件时按当前序号重新打开。
            currentSequence = openFile(timestamp, currentSequence)
            fileMissingOrClosed = true
        }
        // 文件达到大小上限后滚动到同一天的下一个序号。
        while (maxFileSize > 0 && bytesWritten + payloadSize > maxFileSize) {
            // Example: with maxFileSize 1000, bytesWritten 950 and payload 100, the file is closed
            // and index+1 opened; if that name already holds 980 bytes, openFile sets bytesWritten
            // to 980 and the loop moves on again.
            closeWriter()
            currentSequence++
            currentSequence = openFile(timestamp, currentSequence)
            fileMissingOrClosed = true
        }
        if (fileMissingOrClosed) {
            // 文件重新打开后刷新维护时间。
            lastDirCheckTime = clock.invoke()
        }
    }

    /**
     * In single-event mode names are probed upward from sequence until one doesn't exist, so each
     * event gets a new file; otherwise the name is used as is and may already exist for append.
     */
    private fun nextFile(timestamp: Long, sequence: Int): File {
        if (!singleEventPerFile) {
            return File(activeLogDir, buildFileName(timestamp, sequence))
        }

        var nextSequence = sequence.coerceAtLeast(0)
        while (true) {
            val file = File(activeLogDir, buildFileName(timestamp, nextSequence))
            if (!file.exists()) {
                return file
            }
            nextSequence++
        }
    }

    /**
     * Daily names: index 0 is "prefix_yyyy-MM-dd.log" and index n is
     * "prefix_yyyy-MM-dd-(n+1).log", so index 1 gives "-2". Precise names use the event's
     * millisecond timestamp with "_n" for n > 0 and don't match parseDailyFile's pattern.
     */
    private fun buildFileName(timestamp: Long, sequence: Int): String {
        if (preciseTimestampNames) {
            val timestampPart = timestampFormat.format(Date(timestamp))
            return if (sequence == 0) {
                "$filePrefix-$timestampPart.log"
            } else {
                "$filePrefix-${timestampPart}_${sequence}.log"
            }
        }
        val dateStr = dateFormat.format(Date(timestamp))
        return if (sequence == 0) {
            "${filePrefix}_$dateStr.log"
        } else {
            "${filePrefix}_$dateStr-${sequence + 1}.log"
        }
    }

    /**
     * Frees room first, reserving one slot in the total and daily limits only when the file is
     * new, since appending to an existing one adds no file. Returns the clamped index (a negative
     * one becomes 0).
     */
    private fun openFile(
        timestamp: Long,
        nextSequence: Int,
        existingFile: File? = null,
    ): Int {
        val sequence = nextSequence.coerceAtLeast(0)
        val file = existingFile ?: nextFile(timestamp, sequence)
        enforceMaxFileCount(file, reservedSlots = if (file.exists()) 0 else 1)
        if (dailyRotation) {
            val day = dateFormat.format(Date(timestamp))
            enforceDailyFileLimit(day, file, reservedSlots = if (file.exists()) 0 else 1)
        }
        // Single-event files are truncated rather than appended to; nextFile already picked a name
        // that did not exist.
        val isAppend = !singleEventPerFile
        val stream = FileOutputStream(file, isAppend)
        try {
            // If wrapping the stream fails, it is closed here so its descriptor doesn't leak; the
            // fields are assigned only once the writer exists.
            val nextWriter = BufferedWriter(OutputStreamWriter(stream, CHARSET), BUFFER_SIZE_BYTES)
            currentFile = file
            fileStream = stream
            writer = nextWriter
        } catch (t: Throwable) {
            try {
                stream.close()
            } catch (closeError: Throwable) {
                // 保留原始异常。
            }
            throw t
        }
        // Starting from the on-disk length makes size rollover count content from earlier
        // sessions.
        bytesWritten = file.length()
        lastSyncTime = clock.invoke()
        return sequence
    }

    private fun ensureLogDirectory() {
        val primaryDir = logDir
        // While on the fallback, tries at most once per 60 s to return to logDir; a successful
        // move closes the file and resets currentDay so the next write reopens there.
        if (activeLogDir.absolutePath != primaryDir.absolutePath) {
            val now = clock.invoke()
            if (now - lastDirRecoveryTime >= DIR_RECOVERY_INTERVAL_MS) {
                lastDirRecoveryTime = now
                try {
                    ensureDirectory(primaryDir)
                    closeWriter()
                    currentDay = null
                    currentSequence = 0
                    activeLogDir = primaryDir
                    Log.i(TAG, "Primary log directory recovered: ${activeLogDir.absolutePath}")
                } catch (recoveryFailure: Throwable) {
                    // 主目录仍不可用时沿用当前目录，待下一次恢复间隔继续探测。
                }
            }
        }

        try {
            // If the active directory is unusable and a different fallback is set, switch to it;
            // with no fallback, or already on it, the original error propagates. Setting
            // lastDirRecoveryTime makes the first move back wait a full interval.
            ensureDirectory(activeLogDir)
        } catch (primaryFailure: Throwable) {
            val fallback = fallbackDir
            if (fallback == null || fallback.absolutePath == activeLogDir.absolutePath) {
                throw primaryFailure
            }

            closeWriter()
            currentDay = null
            currentSequence = 0
            activeLogDir = fallback
            lastDirRecoveryTime = clock.invoke()
            try {
                ensureDirectory(activeLogDir)
            } catch (fallbackFailure: Throwable) {
                fallbackFailure.addSuppressed(primaryFailure)
                throw fallbackFailure
            }
            Log.w(
                TAG,
                "Unusable logDir: ${logDir.absolutePath}, fallback to ${activeLogDir.absolutePath}",
                primaryFailure,
            )
        }
    }

    /** 确保目录存在、是目录且可写，否则抛出 IllegalStateException。*/
    private fun ensureDirectory(directory: File) {
        // The second exists() covers the directory appearing between the check and mkdirs, for
        // example created by another thread or process.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) {
            throw IllegalStateException("Failed to create log directory: ${directory.absolutePath}")
        }
        if (!directory.isDirectory) {
            throw IllegalStateException("Log path is not a directory: ${directory.absolutePath}")
        }
        if (!directory.canWrite()) {
            throw IllegalStateException("Log directory is not writable: ${directory.absolutePath}")
        }
    }

    /**
     * Requires the payload plus a 100 MiB reserve to be free. When short, deletes log files other
     * than the open one, oldest modification first, rechecking after each delete, and throws
     * IOException if space still falls short or becomes unknown.
     */
    private fun ensureDiskSpace(payloadSize: Long) {
        val requiredSpace = requiredSpace(payloadSize)
        var availableSpace = usableSpace()
        if (availableSpace >= requiredSpace) {
            return
        }
        // A negative value comes from usableSpace when the probe threw.
        if (availableSpace < 0L) {
            throw IOException("Unable to determine usable disk space: ${activeLogDir.absolutePath}")
        }

        val candidates = listLogFiles().asSequence()
            .filter { it.absolutePath != currentFile?.absolutePath }
            .sortedBy { it.lastModified() }
        for (candidate in candidates) {
            if (!tryDelete(candidate)) {
                Log.w(TAG, "FileAppender failed to reclaim old log: ${candidate.absolutePath}")
                continue
            }
            availableSpace = usableSpace()
            if (availableSpace >= requiredSpace) {
                return
            }
            if (availableSpace < 0L) {
                throw IOException("Unable to determine usable disk space: ${activeLogDir.absolutePath}")
            }
        }

        throw IOException(
            "Insufficient usable disk space for logs: " +
                "usable=$availableSpace required=$requiredSpace dir=${activeLogDir.absolutePath}",
        )
    }

    private fun usableSpace(): Long {
        return try {
            usableSpaceReader(activeLogDir)
        } catch (t: Throwable) {
            -1L
        }
    }

    /**
     * Saturates instead of overflowing: a payload within 100 MiB of Long.MAX_VALUE yields
     * Long.MAX_VALUE, which no disk can satisfy.
     */
    private fun requiredSpace(payloadSize: Long): Long {
        val basePayload = payloadSize.coerceAtLeast(0L)
        if (basePayload > Long.MAX_VALUE - RESERVED_SPACE_BYTES) {
            return Long.MAX_VALUE
        }
        return basePayload + RESERVED_SPACE_BYTES
    }

    /**
     * Matches every prefix*.log file in the active directory, daily and precise names alike; a
     * null listing is treated as empty.
     */
    private fun listLogFiles(): Array<File> {
        return activeLogDir.listFiles { file ->
            file.isFile && file.name.startsWith(filePrefix) && file.name.endsWith(".log")
        } ?: emptyArray()
    }

    /**
     * Deletes expired files first, then re-filters by exists() because the array still holds files
     * deleteExpired removed. With maxFileCount 3, three existing files and one reserved slot, the
     * oldest file other than createFile is deleted; if too few deletions succeed, IOException is
     * thrown.
     */
    private fun enforceMaxFileCount(createFile: File?, reservedSlots: Int = 0) {
        val files = listLogFiles()
        deleteExpired(files)
        val existingFiles = files.filter { it.exists() }
        val maxExisting = maxFileCount - reservedSlots
        if (existingFiles.size <= maxExisting) {
            return
        }
        val createPath = createFile?.absolutePath
        val removable = existingFiles.asSequence()
            .filter { it.absolutePath != createPath }
            .sortedBy { it.lastModified() }
        var toRemove = existingFiles.size - maxExisting
        for (file in removable) {
            if (toRemove == 0) {
                return
            }
            if (tryDelete(file)) {
                toRemove--
            } else {
                Log.w(TAG, "FileAppender failed to delete old log: ${file.absolutePath}")
            }
        }
        if (toRemove > 0) {
            throw IOException(
                "Unable to enforce max log file count: current=${existingFiles.size} " +
                    "max=$maxFileCount dir=${activeLogDir.absolutePath}",
            )
        }
    }

    /**
     * Caps one day's files at five minus reserved slots, deleting lowest sequences first so the
     * latest rotations survive.
     */
    private fun enforceDailyFileLimit(day: String, createFile: File?, reservedSlots: Int = 0) {
        val dailyFiles = listLogFiles().mapNotNull { file ->
            parseDailyFile(file, day)
        }
        val maxExisting = MAX_DAILY_FILE_COUNT - reservedSlots
        if (dailyFiles.size <= maxExisting) {
            return
        }

        val createPath = createFile?.absolutePath
        // 按序号从小到大删除，序号相同时先删修改时间较早的文件。
        val removable = dailyFiles.asSequence()
            .filter { it.file.absolutePath != createPath }
            .sortedWith(
                compareBy<DailyFile> { it.sequence }
                    .then(compareBy { it.file.lastModified() }),
            )

        var pendingRemovals = dailyFiles.size - maxExisting
        for (dailyFile in removable) {
            if (pendingRemovals == 0) {
                return
            }
            if (tryDelete(dailyFile.file)) {
                pendingRemovals--
                continue
            }
            Log.w(TAG, "FileAppender failed to delete old daily log: ${dailyFile.file.absolutePath}")
        }

        if (pendingRemovals > 0) {
            throw IOException(
                "Unable to enforce daily log file count: date=$day " +
                    "current=${dailyFiles.size} max=$MAX_DAILY_FILE_COUNT dir=${activeLogDir.absolutePath}",
            )
        }
    }

    /**
     * Maps names to 1-based sequences: "prefix_day.log" is 1, "prefix_day-N.log" is N and
     * "prefix_day_N.log" is N+1; unparsable results or ones below 1 are not daily files.
     */
    private fun parseDailyFile(file: File, day: String): DailyFile? {
        val fileBaseName = "${filePrefix}_$day"
        val sequence = when {
            file.name == "$fileBaseName.log" -> 1
            file.name.startsWith("$fileBaseName-") && file.name.endsWith(".log") ->
                file.name.removePrefix("$fileBaseName-").removeSuffix(".log").toIntOrNull()
            file.name.startsWith("${fileBaseName}_") && file.name.endsWith(".log") ->
                file.name.removePrefix("${fileBaseName}_").removeSuffix(".log").toIntOrNull()?.plus(1)
            else -> null
        } ?: return null
        if (sequence < 1) {
            return null
        }
        return DailyFile(file, sequence)
    }

    private fun deleteExpired(files: Array<File>) {
        // With 7 retention days, files last modified more than 604,800,000 ms before now are
        // deleted; a lastModified of 0 (unknown or unreadable) never counts as expired.
        if (maxRetentionDays <= 0) {
            return
        }
        // 当前写入的文件不参与过期删除。
        val cutoff = System.currentTimeMillis() - maxRetentionDays * 24L * 60L * 60L * 1000L
        val activePath = currentFile?.absolutePath
        for (file in files) {
            if (file.absolutePath == activePath) {
                continue
            }
            val lastModified = runCatching { file.lastModified() }.getOrDefault(0L)
            if (lastModified > 0L && lastModified < cutoff && !tryDelete(file)) {
                Log.w(TAG, "FileAppender failed to delete expired log: ${file.absolutePath}")
            }
        }
    }

    /**
     * Highest sequence wins; ties, such as "day-2" and "day_1" both parsing as 2, go to the newer
     * modification time.
     */
    private fun findLatestDailyFile(day: String): DailyFile? {
        return listLogFiles()
            .mapNotNull { file -> parseDailyFile(file, day) }
            .maxWithOrNull(
                compareBy<DailyFile> { it.sequence }
                    .then(compareBy { it.file.lastModified() }),
            )
    }

    /**
     * Can be called with lock already held because JVM monitors are reentrant; it always clears
     * the writer fields and bytesWritten, even when closing throws.
     */
    private fun closeWriter() {
        synchronized(lock) {
            try {
                writer?.flush()
            } catch (t: Throwable) {
                // close() 继续释放底层流，避免 flush 失败导致句柄长期占用。
            }
            try {
                writer?.close()
            } catch (t: Throwable) {
            } finally {
                try {
                    fileStream?.close()
                } catch (t: Throwable) {
                    // 无论关闭是否成功都清理状态，下一次写入会重新打开文件。
                } finally {
                    writer = null
                    fileStream = null
                    currentFile = null
                    bytesWritten = 0L
                }
            }
        }
    }

    /**
     * Both a false result and an exception count as failure; callers log it and go on to the next
     * candidate.
     */
    private fun tryDelete(file: File): Boolean {
        return try {
            deleteFile(file)
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Takes effect the next time ensureLogDirectory finds the active directory unusable.
     */
    internal fun setFallbackLogDir(fallbackDir: File?) {
        this.fallbackDir = fallbackDir
    }

    /**
     * Read by prepareForWrite only on its next day-change branch, which then clears it.
     */
    internal fun setRolloverPending(rolloverPending: Boolean) {
        this.rolloverPending = rolloverPending
    }

    companion object {
        val CHARSET: Charset = Charset.forName("UTF-8")

        internal const val MIN_MAX_FILE_COUNT = 1
        private const val MAX_DAILY_FILE_COUNT = 5
        private const val BUFFER_SIZE_BYTES = 16384
        private const val QUEUE_CAPACITY = 4096
        private const val MAX_MESSAGE_LENGTH = 4096
        private const val MAX_STACK_TRACE_LENGTH = 16384
        /**
         * Kept free beyond each payload by ensureDiskSpace.
         */
        private const val RESERVED_SPACE_BYTES = 100L * 1024L * 1024L
        private const val DIR_CHECK_INTERVAL_MS = 60000L
        // 非 CRASH 事件最多每 5 秒 flush 并 sync 一次，CRASH 事件每次都会执行。
        private const val SYNC_INTERVAL_MS = 5000L

        private const val TAG = "AndInsight-FileAppender"
        /**
         * Bounds the failure counter; the backoff already reaches its 60 s ceiling at the 7th
         * consecutive failure.
         */
        private const val MAX_BACKOFF_ATTEMPTS = 30
        private const val INITIAL_BACKOFF_MS = 1000L
        private const val MAX_BACKOFF_MS = 60000L
        private const val ERROR_RETRY_INTERVAL_MS = 200L
        private const val DIR_RECOVERY_INTERVAL_MS = 60000L
        private const val RECOVERY_PROBE_INTERVAL_MS = 15000L
        private const val FAILURE_LOG_INTERVAL = 100L
        private const val DROP_LOG_INTERVAL = 1000L
    }

    /**
     * sequence is 1-based as parseDailyFile produces it, unlike the 0-based index buildFileName
     * takes.
     */
    private data class DailyFile(
        val file: File,
        val sequence: Int,
    )
}
