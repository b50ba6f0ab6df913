/*
 * Tracks telemetry for up to two boards and a command queue, lock and last-write time for each
 * serial port, mapping the MAIN port to board 1 and SECONDARY to board 2. configurePorts must run
 * first: it wipes all port state and registers a queue and lock per resolved port, and the queue
 * and send methods return false or null for ports it did not register. Sends on a port are
 * serialized by that port's lock and spaced by awaitWriteWindow, with the write time stamped only
 * after a successful send. Board telemetry is merged through ConcurrentHashMap.compute and counts
 * as online for ONLINE_TIMEOUT_MS after the last status or version update.
 */
package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

class BoardStatusRegistry {
    private val environment = AtomicReference(EnvironmentConfig.defaultConfig())
    private val telemetry = ConcurrentHashMap<Int, Telemetry>()
    private val ports = ConcurrentHashMap<ScreenKind, String>()
    private val pendingCommands = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()
    private val commandLocks = ConcurrentHashMap<String, Any>()
    private val lastWriteNanos = ConcurrentHashMap<String, Long>()

    /**
     * Lists only boards whose screen has a configured port, always board 1 before board 2.
     */
    fun getPortBoardIndexes(): List<Int> = buildList {
        if (ports[ScreenKind.MAIN] != null) add(1)
        if (ports[ScreenKind.SECONDARY] != null) add(2)
    }

    // Sleeps until WRITE_INTERVAL_MS has passed since the last write on this port.
    fun awaitWriteWindow(port: String): Boolean {
        // A port with no recorded write needs no wait. Example: last write 120 ms ago gives
        // 300_000_000 − 120_000_000 = 180_000_000 ns, so it sleeps 180 ms and 0 ns.
        val last = lastWriteNanos[port] ?: return true
        val waitNanos = WRITE_INTERVAL_MS * 1_000_000L - (System.nanoTime() - last)
        if (waitNanos <= 0L) return true
        val millis = waitNanos / 1_000_000L
        // Thread.sleep takes whole milliseconds plus a nanosecond part from 0 to 999_999.
        val nanos = (waitNanos % 1_000_000L).toInt()
        return try {
            Thread.sleep(millis, nanos)
            true
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; returning false tells callers the window was not
            // reached, so they skip the send.
            Thread.currentThread().interrupt()
            false
        }
    }

    /**
     * Null is matched first so that a null port never equals an unconfigured screen's null entry;
     * if both screens share one port, MAIN wins and the result is 1.
     */
    fun boardIndexOf(port: String?): Int? = when (port) {
        null -> null
        ports[ScreenKind.MAIN] -> 1
        ports[ScreenKind.SECONDARY] -> 2
        else -> null
    }

    // Drops every pending command on all ports.
    fun getStatus() {
        // Empties the queues but keeps them and their locks registered, so later enqueueCommand
        // calls still succeed.
        pendingCommands.values.forEach { it.clear() }
    }

    fun configurePorts(portResolver: (ScreenKind) -> String?) {
        // Everything is reset, so queued commands and write timing for every old port are lost.
        ports.clear()
        pendingCommands.clear()
        commandLocks.clear()
        lastWriteNanos.clear()

        listOf(ScreenKind.MAIN, ScreenKind.SECONDARY).forEach { screen ->
            val port = portResolver(screen)?.trim()
            // A null or blank result after trimming leaves that screen without a port.
            if (port.isNullOrEmpty()) return@forEach

            // If both screens resolve to the same port, SECONDARY's new queue and lock replace
            // MAIN's.
            ports[screen] = port
            pendingCommands[port] = ConcurrentLinkedQueue()
            commandLocks[port] = Any()
        }
    }

    fun getFreshStatus(boardIndex: Int, now: Long = System.currentTimeMillis()): BoardStatus? {
        val current = telemetry[boardIndex] ?: return null
        // Only a gap strictly above 2000 ms is stale: last update 10_000, now 12_000 still returns
        // the status, now 12_001 returns null.
        if (now - current.lastUpdateMillis > ONLINE_TIMEOUT_MS)
            return null
        return current.status
    }

    fun describeStatus(boardIndex: Int, minuteOfDay: Int): String {
        // Any index other than 1 is treated as board 2's partner, so it reads board 1; the gate is
        // null until that board has reported a status.
        val anotherBoardIndex = if (boardIndex == 1) 2 else 1
        val anotherBoardGate = telemetry[anotherBoardIndex]?.status?.gate
        return StatusTextFormatter.format(environment.get(), minuteOfDay, anotherBoardGate)
    }

    fun enqueueCommand(port: String, hex: String): Boolean {
        val queue = pendingCommands[port] ?: return false
        val lock = commandLocks[port] ?: return false
        // Offering under the port lock keeps it from interleaving with sendQueued's peek and poll;
        // duplicates are kept.
        return synchronized(lock) { queue.offer(hex) }
    }

    fun getConfig(): EnvironmentConfig = environment.get()

    fun hasVersion(boardIndex: Int): Boolean {
        val version = telemetry[boardIndex]?.version
        return !version.isNullOrBlank()
    }

    fun getPort(role: ScreenKind): String? = ports[role]

    fun recordOperation(boardIndex: Int, action: String, result: SendStatus, channel: Int? = null, now: Long = System.currentTimeMillis()) {
        // Only SENT counts as success. The update leaves lastUpdateMillis alone, so an operation
        // alone never makes a board look online.
        val success = result == SendStatus.SENT

        telemetry.compute(boardIndex) { _, current ->
            (current ?: Telemetry()).copy(
                operation = Operation(action, success, result.name, channel, now)
            )
        }
    }

    fun removeCommand(port: String, hex: String) {
        val queue = pendingCommands[port] ?: return
        val lock = commandLocks[port] ?: return
        synchronized(lock) {
            // Loops until remove returns false, deleting every copy of hex, not only the first.
            while (queue.remove(hex)) { }
        }
    }

    fun trySend(port: String, frame: String, sender: (String) -> Boolean): Boolean {
        val lock = commandLocks[port] ?: return false
        return synchronized(lock) {
            var sent = false

            // Bypasses the queue but shares its lock and write spacing; if the wait is interrupted
            // the sender is never called.
            if (awaitWriteWindow(port)) {
                if (sender(frame)) {
                    sent = true
                }
            }

            if (sent)
                lastWriteNanos[port] = System.nanoTime()

            sent
        }
    }

    /**
     * Sends the queue head, or fallback() when the queue is empty, with fallback evaluated under
     * the lock.
     */
    fun sendQueued(port: String, fallback: () -> String, sender: (String) -> Boolean): SendAttempt? {
        val queue = pendingCommands[port] ?: return null
        val lock = commandLocks[port] ?: return null
        return synchronized(lock) {
            val queued = queue.peek()
            val frame = queued ?: fallback()

            val unitWindow = awaitWriteWindow(port)
            var sent = false

            if (unitWindow) {
                if (sender(frame)) {
                    sent = true
                }
            }

            if (sent)
                lastWriteNanos[port] = System.nanoTime()

            if (queued != null && sent)
                // Polls only after a successful send, so a failed queued frame stays at the head
                // for the next attempt; the head is the peeked frame because enqueue and remove
                // hold the same lock.
                queue.poll()

            SendAttempt(frame, queued != null, sent)
        }
    }

    fun buildStatusJson(now: Long = System.currentTimeMillis()): JsonObject {
        val root = JsonObject()
        val groups = JsonArray()
        getPortBoardIndexes().forEach { boardIndex ->
            val current = telemetry[boardIndex]
            val group = JsonObject().apply {
                addProperty("boardIndex", boardIndex)
                // Derived from the timestamp, using the same 2000 ms limit as getFreshStatus; a
                // board with no telemetry reports lastUpdateMillis 0.
                addProperty("online", current != null && now - current.lastUpdateMillis <= ONLINE_TIMEOUT_MS)
                addProperty("lastUpdateMillis", current?.lastUpdateMillis ?: 0L)
                // version, state fields and lastOperation are added only when present, so readers
                // must allow those keys to be absent.
                current?.version?.let { addProperty("version", it) }
                current?.status?.let { status ->
                    addProperty("state", status.state)
                    addProperty("stateText", stateText(status.state))
                    addProperty("channel", status.channel)
                    addProperty("temperature", status.temperature)
                    addProperty("doorClosed", status.doorClosed)
                    addProperty("gate", status.gate.name)
                }
                current?.operation?.let { op ->
                    add("lastOperation", JsonObject().apply {
                        addProperty("action", op.action)
                        addProperty("success", op.success)
                        addProperty("result", op.result)
                        op.channel?.let { addProperty("channel", it) }
                        addProperty("updatedAtMillis", op.updatedAtMillis)
                    })
                }
            }
            groups.add(group)
        }
        root.add("groups", groups)
        return root
    }

    /**
     * Maps board state codes to fixed text; two error-code pairs share a text. Unknown codes get
     * their value as two uppercase hex digits, e.g. 0x7A ends in 7A.
     */
    fun stateText(state: Int): String = when (state) {
        0x00 -> "自检"
        0x01 -> "空闲"
        0x02 -> "正在取货"
        0x03 -> "取货完成"
        0x04 -> "正在出货"
        0x05 -> "出货完成"
        0xD0 -> "下限位传感器异常"
        0xD1 -> "上限位传感器异常"
        0xD2 -> "出货口传感器异常"
        0xD3 -> "取货传感器异常"
        0xD4 -> "出货传感器异常"
        0xD5 -> "闸门异常"
        0xD6 -> "层定位异常"
        0xE0 -> "货道号异常"
        0xE1 -> "云台残留货物"
        0xE2 -> "云台定位失败"
        0xE3 -> "取货传感器异常"
        0xE4 -> "出货传感器异常"
        0xE5 -> "货道通讯异常"
        0xE6 -> "货道无货"
        0xE7 -> "取货超时"
        0xE8 -> "闸门关闭异常"
        0xF0 -> "取货光眼异常"
        0xF1 -> "出货口定位失败"
        0xF2 -> "出货超时"
        0xF3 -> "闸门打开异常"
        else -> "未知状态%02X".format(state)
    }

    fun setConfig(config: EnvironmentConfig) {
        // An invalid config throws IllegalArgumentException and the previous config stays in
        // place.
        require(config.isValid())
        environment.set(config)
    }

    fun updateStatus(boardIndex: Int, status: BoardStatus, now: Long = System.currentTimeMillis()) {
        // Keeps the stored version and operation and refreshes the timestamp that freshness checks
        // use.
        telemetry.compute(boardIndex) { _, current ->
            (current ?: Telemetry()).copy(status = status, lastUpdateMillis = now, online = true)
        }
    }

    fun updateVersion(boardIndex: Int, version: String, now: Long = System.currentTimeMillis()) {
        telemetry.compute(boardIndex) { _, current ->
            (current ?: Telemetry()).copy(version = version, lastUpdateMillis = now, online = true)
        }
    }

    data class Operation(val action: String, val success: Boolean, val result: String, val channel: Int?, val updatedAtMillis: Long)
    data class Telemetry(val status: BoardStatus? = null, val version: String? = null, val operation: Operation? = null, val lastUpdateMillis: Long = 0L, val online: Boolean = false)
    /**
     * accepted is true only when the window was reached and the sender returned true.
     */
    data class SendAttempt(val frame: String, val queued: Boolean, val accepted: Boolean)

    companion object {
        const val ONLINE_TIMEOUT_MS = 2000L
        const val WRITE_INTERVAL_MS = 300L
    }
}
