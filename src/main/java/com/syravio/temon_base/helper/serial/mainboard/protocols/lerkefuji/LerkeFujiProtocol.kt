/*
 * Adapts this board to MainBoardProtocol: frames are built by LerkeFujiCommandBuilder, and vend
 * responses are parsed by LerkeFujiParser. Two counters cycling through 1..255 number each
 * outgoing frame and each vend. The last vend's channel, sequence and merged channel are kept so
 * that a later ReadSpring query can name that vend. A vend must be recorded first, by
 * openChannelFrame or nextVendResultQueryFromVendFrame; before that, the query is unsupported.
 * Every path that advances a counter or changes the stored vend runs under the instance lock.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.lerkefuji

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

/**
 * 乐科富璐串口协议适配器。
 *
 * 保存最近一次出货的流水号和合并通道，用于生成出货结果查询帧。
 */
class LerkeFujiProtocol : MainBoardProtocol {
    private var frameSequence = 0
    private var vendSequence = 0

    private var lastVendChannel: String? = null
    /**
     * Stays 0, outside 1..255, until a vend is recorded, and vendResultQueryFrame returns null
     * while it does.
     */
    private var lastVendSequence = 0
    private var lastMergedChannel = 0

    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(pollFrame()))

    /**
     * This board reports no light, temperature or version data, so these three return -1 or null
     * for every input.
     */
    override fun parseLight(hex: String?): Int = -1

    override fun parseTemp(hex: String?): ComDataBean.Temp? = null

    override fun parseVersion(hex: String?): ComDataBean.Version? = null

    override fun parseSpring(hex: String?): ComDataBean.DataStatus? =
        LerkeFujiParser.parseSpring(hex)

    /**
     * The switch plan sends a single poll frame, so only a command-3 reply at step 0 counts as
     * verified.
     */
    override fun parseSwitchVerifyResponse(step: Int, hex: String?): Boolean =
        step == 0 && LerkeFujiParser.isPollFrame(hex)

    /** 返回出货响应中的通道结果，无法解析时返回 -1。 */
    override fun parseOpenResult(hex: String?): Int =
        parseSpring(hex)?.channelResult ?: -1

    @Synchronized
    fun nextVendResultQueryFromVendFrame(vendFrame: String?): String? {
        val bytes = LerkeFujiCommandBuilder.parseBytes(vendFrame) ?: return null
        if (!LerkeFujiCommandBuilder.isValidFrame(vendFrame) ||
            bytes[2] != VEND_COMMAND
        ) return null
        // The frame's own sequence is adopted only while the counter is still 0. For example, byte
        // 1 = 17 sets the counter to 17, and the query then carries 18.
        if (frameSequence !in VALID_SEQUENCE) frameSequence = bytes[1].coerceInSequence()
        // Byte 3 becomes the channel as a decimal string, byte 4 the vend sequence, and byte 7 the
        // merged channel, clamped to 0..255.
        lastVendChannel = bytes[3].toString()
        lastVendSequence = bytes[4].coerceInSequence()
        lastMergedChannel = bytes[7].coerceInByte()
        return LerkeFujiCommandBuilder.queryVendResult(
            channel = lastVendChannel.orEmpty(),
            vendSequence = lastVendSequence,
            frameSequence = nextFrameSequenceLocked(),
            mergedChannel = lastMergedChannel
        )
    }

    /**
     * OpenChannel is queued and polled until complete within 8 s, ReadSpring is a single query
     * frame, and other commands fall back to the interface default.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> pollingVendPlan(command.channel)
        is MainBoardCommand.ReadSpring -> queryVendResultPlan(command.channel)
        else -> super.plan(command)
    }

    /**
     * Each call builds fresh frames and so advances the counters; all other commands encode to an
     * empty list.
     */
    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> listOfNotNull(openChannelFrame(command.channel))
            is MainBoardCommand.ReadSpring -> listOfNotNull(vendResultQueryFrame(command.channel))
            else -> emptyList()
        }
    }

    private fun pollingVendPlan(channel: String): CommandPlan {
        val vendFrame = openChannelFrame(channel) ?: return CommandPlan.unsupported()
        return CommandPlan.single(vendFrame).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
            timeoutMs = 8_000L
        )
    }

    private fun queryVendResultPlan(channel: String): CommandPlan {
        val query = vendResultQueryFrame(channel) ?: return CommandPlan.unsupported()
        return CommandPlan.single(query)
    }

    @Synchronized
    private fun openChannelFrame(channel: String): String? {
        // Both counters advance before the builder runs, so a null frame still uses up numbers
        // while the stored vend stays as it was.
        val sequence = nextVendSequenceLocked()
        val frame = LerkeFujiCommandBuilder.openChannel(
            channel = channel,
            vendSequence = sequence,
            frameSequence = nextFrameSequenceLocked()
        ) ?: return null
        // The channel is stored trimmed to match the trimmed argument compared in
        // vendResultQueryFrame. The merged channel is reset because no merged channel is known yet
        // for a new vend.
        lastVendChannel = channel.trim()
        lastVendSequence = sequence
        lastMergedChannel = 0
        return frame
    }

    @Synchronized
    private fun vendResultQueryFrame(channel: String): String? {
        val normalizedChannel = channel.trim()
        if (lastVendSequence !in VALID_SEQUENCE) return null
        // 只有查询同一通道时才复用合并通道。
        val mergedChannel = if (lastVendChannel == normalizedChannel) lastMergedChannel else 0
        return LerkeFujiCommandBuilder.queryVendResult(
            channel = normalizedChannel,
            vendSequence = lastVendSequence,
            frameSequence = nextFrameSequenceLocked(),
            mergedChannel = mergedChannel
        )
    }

    @Synchronized
    private fun pollFrame(): String =
        LerkeFujiCommandBuilder.poll(nextFrameSequenceLocked())

    private fun nextFrameSequenceLocked(): Int {
        // Cycles through 1..255: 0 → 1, 254 → 255, 255 → 1. Every caller is @Synchronized, so it
        // runs under the instance lock.
        frameSequence = frameSequence % MAX_SEQUENCE + 1
        return frameSequence
    }

    private fun nextVendSequenceLocked(): Int {
        vendSequence = vendSequence % MAX_SEQUENCE + 1
        return vendSequence
    }

    // 超出有效流水号范围时取 1
    private fun Int.coerceInSequence(): Int =
        takeIf { it in VALID_SEQUENCE } ?: 1

    /**
     * For example, 300 → 255 and -4 → 0.
     */
    private fun Int.coerceInByte(): Int =
        coerceIn(0, 255)

    private companion object {
        const val MAX_SEQUENCE = 255
        const val VEND_COMMAND = 0x06
        val VALID_SEQUENCE = 1..MAX_SEQUENCE
    }
}
