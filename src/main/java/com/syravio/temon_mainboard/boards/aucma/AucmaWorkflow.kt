/*
 * Adapts the generic board workflow to a vending cabinet board. Environment configs become a price
 * write followed by an inventory write. A temperature read is replaced by a time-sync action when
 * a sync is due. Incoming frames are hex-encoded into the protocol object, whose status snapshot
 * is then reported. createBoard must run first; until then frames are dropped and the snapshot is
 * an empty object.
 */
package com.syravio.temon_mainboard.boards.aucma

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaProtocol
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.ChannelInventory
import com.syravio.temon_mainboard.core.ChannelPrice
import com.syravio.temon_mainboard.core.MainBoard
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

/**
 * 售货柜 workflow：把 [AucmaProtocol] 接到 [DefaultBoardWorkflow] 的标准入口上。
 *
 * `ReadTemps` 指令在时间同步到期时（从未同步或距上次 ≥ 24 小时，由 [timeSyncDue] 把门）改发 SYNC_TIME，
 * 其他指令交回基类分发；收到的帧喂给协议缓存，供 [environmentSnapshot] 附加到 device 字段。
 */
internal class AucmaWorkflow(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) : DefaultBoardWorkflow() {

    // Set only after a sync action reports SENT, and null until then. It holds a value from nowMs,
    // a monotonic clock rather than wall time, so it is only compared with later nowMs readings.
    @Volatile
    private var lastTimeSyncMs: Long? = null

    // createBoard 创建的协议对象：environmentSnapshot 读它的快照，onBoardEvent 把收到的帧喂给它。
    private var protocol: AucmaProtocol? = null

    private val gson: Gson = Gson()

    /**
     * 24 小时门闸：从未同步过（[lastTimeSyncMs] null）或距上次 ≥ [TIME_SYNC_INTERVAL_MS] 才返回 true。
     */
    private fun timeSyncDue(): Boolean {
        val last = lastTimeSyncMs
        // Example: last = 1_000 and now = 86_401_000 gives a difference of 86_400_000, which meets
        // the interval, so a sync is due.
        return last == null || nowMs() - last >= TIME_SYNC_INTERVAL_MS
    }

    override fun applyEnvironment(board: MainBoard, config: JsonObject): BoardCommandResult {
        // A parse exception or a null result both end in INVALID_ARGUMENT, so malformed config
        // never reaches the board.
        val environment = try {
            gson.fromJson(config, AucmaEnvironment::class.java)
        } catch (e: Throwable) {
            null
        }?.sanitized() ?: return BoardCommandResult.INVALID_ARGUMENT

        // 先写价格；价格未发出则直接返回，不再写库存。
        if (environment.prices.isNotEmpty()) {
            val result = execute(board, MainBoardCommand.WriteChannelPrices(environment.prices.map { ChannelPrice(it.channel, it.value) }))
            // Any result other than SENT stops here, and the inventories are then not written.
            if (result != BoardCommandResult.SENT) {
                return result
            }
        }
        if (environment.inventories.isNotEmpty()) {
            return execute(board, MainBoardCommand.WriteChannelInventories(environment.inventories.map { ChannelInventory(it.channel, it.value) }))
        }
        // When both lists are empty, nothing is sent, yet the call still reports SENT.
        return BoardCommandResult.SENT
    }

    override suspend fun applySettings(definition: BoardDefinition, board: MainBoard, settings: JsonObject): BoardCommandResult {
        // The settings object is ignored, and every settings call only issues a temperature read.
        return execute(board, MainBoardCommand.ReadTemp)
    }

    override fun createBoard(
        definition: BoardDefinition,
        port: String,
        serial: BoardSerialSettings,
        protocol: MainBoardProtocol,
        portResolver: (PortRole) -> String,
    ): MainBoard {
        // The cast throws if a board is created with any other protocol type.
        this.protocol = protocol as AucmaProtocol
        return super.createBoard(definition, port, serial, protocol, portResolver)
    }

    override fun environmentSnapshot(board: MainBoard): JsonObject? {
        // Returns an empty object rather than null before createBoard has set the protocol.
        val snapshot = protocol?.currentSnapshot() ?: return JsonObject()
        return JsonObject().apply {
            add("device", gson.toJsonTree(snapshot))
        }
    }

    override fun execute(board: MainBoard, command: MainBoardCommand): BoardCommandResult =
        // `ReadTemps` 在同步门闸到期时改发 SYNC_TIME；发送成功才更新 lastTimeSyncMs，失败则下次重试。
        // 其余情况走基类分发。
        if (command is MainBoardCommand.ReadTemps && timeSyncDue()) {
            val payload = JsonObject().apply {
                addProperty("action", "SYNC_TIME")
            }
            // The sync goes out as a JSON action through the board rather than as a typed command.
            val result = board.executeAction(payload)
            if (result == BoardCommandResult.SENT) {
                lastTimeSyncMs = nowMs()
            }
            result
        } else {
            super.execute(board, command)
        }

    override fun onBoardEvent(board: MainBoard, event: BoardEvent) {
        // 把收到的帧以完整 hex 串喂给协议缓存供 environmentSnapshot 读取。
        if (event is BoardEvent.FrameReceived) {
            // Masking with 0xFF keeps negative bytes as two digits, so bytes 0x0A and -1 become
            // "0AFF".
            protocol?.acceptStatus(event.frame.bytes.joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) })
        }
        super.onBoardEvent(board, event)
    }

    private companion object {
        /** 上下位机时间同步间隔（毫秒），= 24 * 60 * 60 * 1000。 */
        const val TIME_SYNC_INTERVAL_MS = 86_400_000L
    }
}
