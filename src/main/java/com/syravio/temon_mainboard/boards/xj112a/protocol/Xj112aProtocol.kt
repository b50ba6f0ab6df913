/*
 * Drives the xj112a main board: commands become hex frames through Xj112aCommandBuilder, and
 * version and temperature replies are decoded through Xj112aFrameCodec and Xj112aParser.
 * Controller IDs are cached per board only when an ID reply parses, and most command frames are
 * built with controllerId, which is null until then. Verification bytes and runtime bytes go
 * through separate frame decoders. Channel numbers run across all boards in blocks of 200.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.concurrent.ConcurrentHashMap

/** `xj112a` 主板驱动协议。 */
class Xj112aProtocol(val config: Xj112aConfig = Xj112aConfig()) : MainBoardProtocol {
    /**
     * Holds the latest parsed ID per board address, limited to 1..boardCount; a newer ID for the
     * same address replaces the old one.
     */
    private val ids = ConcurrentHashMap<Int, ByteArray>()
    private val verificationDecoder = Xj112aFrameDecoder()
    private val runtimeDecoder = Xj112aFrameDecoder()

    override fun buffersConnectionFrames(): Boolean = true

    override fun plan(command: MainBoardCommand): CommandPlan {
        if (command is MainBoardCommand.OpenChannel) {
            val hex = open(command) ?: return CommandPlan.unsupported()
            // Vend frames are queued for polling, answered as a state stream and given 30 s. A
            // channel out of range yields an unsupported plan, and every other command falls back
            // to the default plan.
            return CommandPlan.single(hex).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.STREAM_STATE,
                timeoutMs = VEND_TIMEOUT_MS,
            )
        }
        return super.plan(command)
    }

    override fun encode(command: MainBoardCommand): List<String> {
        val hex = when (command) {
            // Version and ReadTemp always address board 1.
            MainBoardCommand.ReadVersion -> Xj112aCommandBuilder.queryId(1)
            is MainBoardCommand.OpenChannel -> open(command)
            is MainBoardCommand.ReadSpring -> Xj112aCommandBuilder.queryStatus(address(command.channel), controllerId(address(command.channel)))
            is MainBoardCommand.ReadTemp -> Xj112aCommandBuilder.queryTemp(1, controllerId(1))
            is MainBoardCommand.ReadTempAddress -> Xj112aCommandBuilder.queryTemp(command.address, controllerId(command.address))
            is MainBoardCommand.OpenSwitch -> Xj112aCommandBuilder.writeDo(command.address, command.switchIndex, command.type, controllerId(command.address))
            else -> return emptyList()
        }
        // open returns null for a bad channel, so that case gives an empty list.
        return listOfNotNull(hex)
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = Xj112aFrameCodec.decode(hexData)?.let { Xj112aParser.version(it) }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Xj112aFrameCodec.decode(hexData)?.let { Xj112aParser.temperature(it) }

    /**
     * Light, open-result and spring replies are not decoded here and always give -1 or null.
     */
    override fun parseLight(hexData: String?): Int = -1

    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = null

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = null

    /**
     * Connect and switch verification both send one ID query to board 1.
     */
    override fun localConnectVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.weak(listOfNotNull(Xj112aCommandBuilder.queryId(1)))

    override fun switchVerifyPlan(): SwitchVerifyPlan = localConnectVerifyPlan()

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        if (step != 0) return false
        val hex = Xj112aFrameCodec.normalize(hexData) ?: return false
        // An odd trailing hex character is dropped by the integer division. Verification passes
        // when any complete frame yields an ID, which is cached for board 1 as a side effect.
        val bytes = ByteArray(hex.length / 2) { index -> hex.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
        return verificationDecoder.append(bytes).any { frame -> cacheControllerId(1, frame) }
    }

    private fun open(command: MainBoardCommand.OpenChannel): String? {
        val local = command.channel.trim().toIntOrNull()?.takeIf { it in 1..config.boardCount * CHANNELS_PER_BOARD } ?: return null
        // Example: local 250 gives board 2, channel 50 and doChannel 49 + 60 = 109; local 5 gives
        // board 1, channel 5 and doChannel 4.
        val board = ((local - 1) / CHANNELS_PER_BOARD) + 1
        val channel = ((local - 1) % CHANNELS_PER_BOARD) + 1
        // 第二块板起的出货通道需加偏移.
        val doChannel = channel - 1 + if (board >= 2) SECONDARY_AISLE_OFFSET else 0
        // controlTypes is indexed by zero-based board, while resolveControlType gets the channel
        // within that board.
        return Xj112aCommandBuilder.vend(board, doChannel, resolveControlType(config.controlTypes[board - 1], channel), config.infraredMode, config.actionTime, controllerId(board))
    }

    /**
     * Uses the same range check as open but yields only the board number, or -1 when the channel
     * is invalid.
     */
    private fun address(channel: String): Int = channel.trim().toIntOrNull()?.takeIf { it in 1..config.boardCount * CHANNELS_PER_BOARD }?.let { ((it - 1) / CHANNELS_PER_BOARD) + 1 } ?: -1

    internal fun acceptBytes(data: ByteArray, length: Int = data.size): List<Xj112aFrame> = runtimeDecoder.append(data, length)

    internal fun cacheControllerId(address: Int, frame: Xj112aFrame): Boolean {
        val id = Xj112aParser.id(frame) ?: return false
        if (address !in 1..config.boardCount) return false
        ids[address] = id
        return true
    }

    /**
     * Copies the array so callers cannot alter the cached ID.
     */
    internal fun controllerId(address: Int): ByteArray? = ids[address]?.copyOf()

    internal fun resetRuntimeDecoder() {
        runtimeDecoder.reset()
    }

    companion object {
        const val DRIVER_ID = "xj112a"
        const val CHANNELS_PER_BOARD = 200
        const val VEND_TIMEOUT_MS = 30_000L
        const val SECONDARY_AISLE_OFFSET = 60

        /**
         * Maps a configured type and a local channel to the type passed to vend. For example, type
         * 0 gives 2 for channel 60 and 0 for channel 61, and any unlisted type gives 0.
         */
        internal fun resolveControlType(configuredType: Int, localChannel: Int): Int = when (configuredType) {
            0 -> if (localChannel <= 60) 2 else 0
            1 -> 0
            2 -> if (localChannel <= 60) 3 else 0
            3 -> 2
            4 -> if (localChannel <= 120) 2 else 0
            5 -> 8
            else -> 0
        }
    }
}
