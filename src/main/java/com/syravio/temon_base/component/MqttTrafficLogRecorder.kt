/*
 * Keeps MQTT trace lines in memory while a trace is active, bounded by record count and total
 * characters, then hands a snapshot to a single daemon thread that logs it in numbered chunks.
 * beginTrace resets the buffer and activates capture, capture appends only while active, and
 * flushTrace or discardTrace end the trace. Buffer fields are guarded by lock, while active is
 * volatile so capture can bail out without locking.
 */
package com.syravio.temon_base.component

import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.InsightLogger

/**
 * Enregistreur debug pour le trafic MQTT raw.
 * Le buffer reste en RAM, et l'écriture des logs s'exécute sur un thread dédié.
 */
object MqttTrafficLogRecorder {

    private const val MAX_RECORDS = 256
    private const val MAX_CHARS = 65_536
    private const val MAX_LOG_CHARS = 3_500
    private const val MAX_PAYLOAD_CHARS = 8_192
    private const val TRACE_TAG = "[MQTT_TRACE]"

    private data class TraceEntry(
        val line: String,
        val chars: Int
    )

    @Volatile
    private var active = false
    private val lock = Any()
    private val entries = ArrayDeque<TraceEntry>()
    private var charCount = 0
    private var truncated = false
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mqtt-trace-writer").apply { isDaemon = true }
    }
    private val writeQueued = AtomicBoolean(false)

    internal data class TraceState(
        val active: Boolean,
        val recordCount: Int,
        val charCount: Int,
        val truncated: Boolean
    )

    fun beginTrace(metadata: String) {
        synchronized(lock) {
            entries.clear()
            charCount = 0
            truncated = false
            active = true
            appendLocked("BEGIN metadata=$metadata")
        }
    }

    fun capture(
        direction: String,
        topic: String?,
        qos: Int,
        retained: Boolean,
        payload: String
    ) {
        // Empty payloads are skipped; this unlocked check is repeated under the lock because a
        // flush or discard may end the trace in between.
        if (!active || payload.isEmpty()) return

        val cappedPayload = if (payload.length > MAX_PAYLOAD_CHARS) {
            payload.take(MAX_PAYLOAD_CHARS) + " [TRUNCATED originalChars=${payload.length}]"
        } else {
            payload
        }
        val safeTopic = topic?.takeIf { it.isNotBlank() } ?: "UNKNOWN"
        val line = "${System.currentTimeMillis()} $direction topic=$safeTopic qos=$qos retained=$retained payload=$cappedPayload"
        synchronized(lock) {
            if (!active) return
            // A new string exists only when the payload was capped, so a reference comparison is
            // enough to detect truncation.
            if (cappedPayload !== payload) {
                truncated = true
            }
            appendLocked(line)
        }
    }

    fun discardTrace() {
        synchronized(lock) {
            active = false
            entries.clear()
            charCount = 0
            truncated = false
        }
    }

    private fun appendLocked(line: String) {
        val lineChars = line.length
        // Evicts the oldest entries until both limits fit, stopping if the buffer empties; e.g.
        // with charCount 65,000 and a 1,000-char line, eviction runs until charCount is at most
        // 64,536.
        while (entries.isNotEmpty() && (entries.size >= MAX_RECORDS || charCount + lineChars > MAX_CHARS)) {
            val removed = entries.removeFirst()
            charCount -= removed.chars
            truncated = true
        }
        // A line over MAX_CHARS has emptied the buffer in the loop above and is still not stored.
        if (lineChars <= MAX_CHARS) {
            entries.addLast(TraceEntry(line, lineChars))
            charCount += lineChars
        } else {
            truncated = true
        }
    }

    fun flushTrace(metadata: String) {
        // Snapshot and reset happen under one lock, so captures after this point are ignored until
        // the next beginTrace.
        val snapshot = synchronized(lock) {
            if (!active) return
            val oldest = entries.map { it.line }
            val wasTruncated = truncated
            active = false
            entries.clear()
            charCount = 0
            truncated = false
            oldest to wasTruncated
        }

        // Only one write can be queued or running at a time; a flush arriving meanwhile drops its
        // snapshot.
        if (!writeQueued.compareAndSet(false, true)) return
        runCatching {
            writer.execute {
                try {
                    writeTraceChunks(metadata, snapshot.second, snapshot.first)
                } catch (_: Throwable) {
                    // Trace manuelle best-effort : les erreurs d'écriture sont ignorées.
                } finally {
                    writeQueued.set(false)
                }
            }
        }.onFailure {
            // If execute throws, the flag is cleared so later flushes can still write.
            writeQueued.set(false)
        }
    }

    internal fun traceState(): TraceState = synchronized(lock) {
        TraceState(active, entries.size, charCount, truncated)
    }

    private fun writeTraceChunks(
        metadata: String,
        truncated: Boolean,
        lines: List<String>
    ) {
        var part = 1
        val buffer = StringBuilder(MAX_LOG_CHARS)

        fun flushChunk() {
            if (buffer.isEmpty()) return
            InsightLogger.info(TRACE_TAG, "part=$part $buffer")
            part++
            buffer.setLength(0)
        }

        fun appendSegment(value: String) {
            var cursor = 0
            while (cursor < value.length) {
                val remaining = MAX_LOG_CHARS - buffer.length
                if (remaining == 0) flushChunk()
                // After a flush, remaining is still the stale zero, so it is raised to 1; e.g.
                // with a full 3,500-char buffer and "abc", one char goes in, then remaining
                // becomes 3,499.
                val count = minOf(remaining.coerceAtLeast(1), value.length - cursor)
                buffer.append(value, cursor, cursor + count)
                cursor += count
            }
        }

        appendSegment("BEGIN metadata=$metadata truncated=$truncated\n")
        lines.forEach { line ->
            appendSegment(line)
            appendSegment("\n")
        }
        appendSegment("END")
        flushChunk()
    }
}
