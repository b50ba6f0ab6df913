/*
 * Keeps the shared state for up to two boards, attached on the MAIN and SECONDARY ports, which are
 * board indexes 1 and 2. Status and version replies are merged per index and read back for
 * freshness checks, for the peer gate in cycle frames and for a JSON snapshot. Outgoing frames
 * pass through a per-port queue guarded by a per-port lock object. Each send waits until
 * WRITE_INTERVAL_MS has passed since the last accepted write on that port. configurePorts must run
 * first, because the queue and lock maps only hold ports it registered.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.boards.union_creator.UnionCreatorEnvironmentConfig
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.PortRole
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

class UnionCreatorSessionState {
    /**
     * success is true only for BoardCommandResult.SENT, and result keeps the enum name.
     */
    data class Operation(val action: String, val success: Boolean, val result: String, val channel: Int?, val updatedAtMillis: Long)
    /**
     * A board with no replies yet keeps lastUpdateMillis 0 and online false.
     */
    data class Telemetry(val status: UnionCreatorStatus? = null, val version: String? = null, val operation: Operation? = null, val lastUpdateMillis: Long = 0L, val online: Boolean = false)
    /**
     * queued is true when frame came from the queue rather than the fallback; accepted is false if
     * the sender refused it or the wait was interrupted.
     */
    data class SendAttempt(val frame: String, val queued: Boolean, val accepted: Boolean)

    private val environment = AtomicReference(UnionCreatorEnvironmentConfig.defaults())
    private val telemetry = ConcurrentHashMap<Int, Telemetry>()
    private val ports = ConcurrentHashMap<PortRole, String>()
    /**
     * The queue, lock and write-time maps are keyed by port name, not by role.
     */
    private val pendingCommands = ConcurrentHashMap<String, ConcurrentLinkedQueue<String>>()
    private val commandLocks = ConcurrentHashMap<String, Any>()
    private val lastWriteNanos = ConcurrentHashMap<String, Long>()

    fun configurePorts(portResolver: (PortRole) -> String?) {
        /**
         * Clearing everything first drops queued frames and write timestamps of earlier ports, so
         * a reconfigured port starts empty with no pacing delay.
         */
        ports.clear()
        pendingCommands.clear()
        commandLocks.clear()
        lastWriteNanos.clear()
        listOf(PortRole.MAIN, PortRole.SECONDARY).forEach { role ->
            portResolver(role)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                ports[role] = it
                pendingCommands[it] = ConcurrentLinkedQueue()
                commandLocks[it] = Any()
            }
        }
    }
    /**
     * With only SECONDARY configured this returns [2].
     */
    fun activeGroups(): List<Int> = buildList {
        if (ports[PortRole.MAIN] != null) add(1)
        if (ports[PortRole.SECONDARY] != null) add(2)
    }
    fun port(role: PortRole) = ports[role]
    /**
     * If both roles resolve to the same port name, the MAIN branch matches first and gives 1.
     */
    fun boardIndex(port: String?) = when (port) {
        ports[PortRole.MAIN] -> 1
        ports[PortRole.SECONDARY] -> 2
        else -> null
    }
    fun environment(): UnionCreatorEnvironmentConfig = environment.get()
    fun updateEnvironment(config: UnionCreatorEnvironmentConfig) {
        // An invalid config throws IllegalArgumentException and leaves the previous config in
        // place.
        require(config.isValid())
        environment.set(config)
    }
    fun updateStatus(boardIndex: Int, status: UnionCreatorStatus, now: Long = System.currentTimeMillis()) {
        // compute merges atomically per index, so a concurrent version update cannot overwrite
        // this status; status and version updates both refresh lastUpdateMillis.
        telemetry.compute(boardIndex) { _, current -> (current ?: Telemetry()).copy(status = status, lastUpdateMillis = now, online = true) }
    }
    fun updateVersion(boardIndex: Int, version: String, now: Long = System.currentTimeMillis()) {
        telemetry.compute(boardIndex) { _, current -> (current ?: Telemetry()).copy(version = version, lastUpdateMillis = now, online = true) }
    }
    fun hasVersion(boardIndex: Int) = !telemetry[boardIndex]?.version.isNullOrBlank()
    fun recordOperation(boardIndex: Int, action: String, result: BoardCommandResult, channel: Int? = null, now: Long = System.currentTimeMillis()) {
        // Recording an operation leaves lastUpdateMillis untouched, so it does not keep a board
        // fresh.
        telemetry.compute(boardIndex) { _, current -> (current ?: Telemetry()).copy(operation = Operation(action, result == BoardCommandResult.SENT, result.name, channel, now)) }
    }
    fun currentStatus(boardIndex: Int, now: Long = System.currentTimeMillis()): UnionCreatorStatus? {
        val item = telemetry[boardIndex] ?: return null
        // Updated at 10_000 and read at 12_000 returns the status; read at 12_001 returns null.
        return item.status?.takeIf { now - item.lastUpdateMillis <= ONLINE_TIMEOUT_MS }
    }
    // Builds the cycle frame using the gate state reported by the other board.
    fun cycle(boardIndex: Int, minuteOfDay: Int): String {
        // Any index other than 1 reads board 1 as its peer; peer is null while the other board has
        // sent no status.
        val peer = telemetry[if (boardIndex == 1) 2 else 1]?.status?.gate
        return UnionCreatorCommandBuilder.cycle(environment(), minuteOfDay, peer)
    }
    fun enqueue(port: String, hex: String): Boolean {
        val queue = pendingCommands[port] ?: return false
        val gate = commandLocks[port] ?: return false
        // This shares the lock with sendNext, so an offer cannot fall between its peek and poll.
        return synchronized(gate) { queue.offer(hex) }
    }
    fun poll(port: String): String? {
        val queue = pendingCommands[port] ?: return null
        val gate = commandLocks[port] ?: return null
        return synchronized(gate) { queue.poll() }
    }
    fun clearCommands() {
        // Port registrations and write timestamps stay; only the queued frames are dropped.
        pendingCommands.values.forEach { it.clear() }
    }
    fun sendImmediate(port: String, frame: String, sender: (String) -> Boolean): Boolean {
        val gate = commandLocks[port] ?: return false
        // The timestamp is set only on acceptance, so a refused write does not delay the next one.
        return synchronized(gate) { awaitWriteBoundary(port) && sender(frame).also { if (it) lastWriteNanos[port] = System.nanoTime() } }
    }
    // Sends the head of the queue, or the fallback frame when the queue is empty;
    // a queued command is only removed once the sender accepted it.
    fun sendNext(port: String, fallback: () -> String, sender: (String) -> Boolean): SendAttempt? {
        val queue = pendingCommands[port] ?: return null
        val gate = commandLocks[port] ?: return null
        return synchronized(gate) {
            val command = queue.peek()
            val frame = command ?: fallback()
            val queued = command != null
            // The wait and the send both run under the lock, so other callers on this port block
            // for up to WRITE_INTERVAL_MS plus the sender's time.
            val accepted = awaitWriteBoundary(port) && sender(frame)
            if (accepted) {
                lastWriteNanos[port] = System.nanoTime()
                // A refused command stays at the head and is tried again on the next call.
                if (queued) queue.poll()
            }
            SendAttempt(frame, queued, accepted)
        }
    }
    fun remove(port: String, hex: String) {
        val queue = pendingCommands[port] ?: return
        val gate = commandLocks[port] ?: return
        // Every equal copy is removed, not just the first.
        synchronized(gate) { while (queue.remove(hex)) Unit }
    }

    // Sleeps until WRITE_INTERVAL_MS has passed since the last write on this port; false if interrupted.
    private fun awaitWriteBoundary(port: String): Boolean {
        val last = lastWriteNanos[port] ?: return true
        // With the last write 120 ms ago, remaining is 180_000_000 ns, which sleeps 180 ms and 0
        // ns.
        val remaining = WRITE_INTERVAL_MS * 1_000_000L - (System.nanoTime() - last)
        if (remaining <= 0L) return true
        return try {
            Thread.sleep(remaining / 1_000_000L, (remaining % 1_000_000L).toInt())
            true
        } catch (e: InterruptedException) { Thread.currentThread().interrupt(); false }
    }
    fun snapshot(now: Long = System.currentTimeMillis()): JsonObject {
        val root = JsonObject()
        val groups = JsonArray()
        activeGroups().forEach { index ->
            val item = telemetry[index]
            val object_ = JsonObject().apply {
                addProperty("boardIndex", index)
                // Online is computed from the timestamp at snapshot time, so a stale board shows
                // false even though its stored online flag stays true.
                addProperty("online", item != null && now - item.lastUpdateMillis <= ONLINE_TIMEOUT_MS)
                addProperty("lastUpdateMillis", item?.lastUpdateMillis ?: 0L)
                item?.version?.let { addProperty("version", it) }
                // Unlike currentStatus, the last status is emitted even when stale.
                item?.status?.let { status ->
                    addProperty("state", status.state)
                    addProperty("stateText", stateText(status.state))
                    addProperty("channel", status.channel)
                    addProperty("temperature", status.temperature)
                    addProperty("doorClosed", status.doorClosed)
                    addProperty("gate", status.gate.name)
                }
                item?.operation?.let { operation ->
                    add("lastOperation", JsonObject().apply {
                        addProperty("action", operation.action)
                        addProperty("success", operation.success)
                        addProperty("result", operation.result)
                        operation.channel?.let { addProperty("channel", it) }
                        addProperty("updatedAtMillis", operation.updatedAtMillis)
                    })
                }
            }
            groups.add(object_)
        }
        root.add("groups", groups)
        return root
    }
    /**
     * Codes not listed fall through to the unknown text with two uppercase hex digits, so 10 ends
     * in 0A.
     */
    fun stateText(state: Int): String = when (state) {
        0x00 -> "自检"; 0x01 -> "空闲"; 0x02 -> "正在取货"; 0x03 -> "取货完成"; 0x04 -> "正在出货"; 0x05 -> "出货完成"
        0xD0 -> "下限位传感器异常"; 0xD1 -> "上限位传感器异常"; 0xD2 -> "出货口传感器异常"; 0xD3 -> "取货传感器异常"
        0xD4 -> "出货传感器异常"; 0xD5 -> "闸门异常"; 0xD6 -> "层定位异常"; 0xE0 -> "货道号异常"
        0xE1 -> "云台残留货物"; 0xE2 -> "云台定位失败"; 0xE3 -> "取货传感器异常"; 0xE4 -> "出货传感器异常"
        0xE5 -> "货道通讯异常"; 0xE6 -> "货道无货"; 0xE7 -> "取货超时"; 0xE8 -> "闸门关闭异常"
        0xF0 -> "取货光眼异常"; 0xF1 -> "出货口定位失败"; 0xF2 -> "出货超时"; 0xF3 -> "闸门打开异常"
        else -> "未知状态%02X".format(state)
    }
    /**
     * ONLINE_TIMEOUT_MS sets freshness in currentStatus and snapshot; WRITE_INTERVAL_MS is the
     * minimum gap between accepted writes on one port.
     */
    companion object { const val ONLINE_TIMEOUT_MS = 2_000L; const val WRITE_INTERVAL_MS = 300L }
}
