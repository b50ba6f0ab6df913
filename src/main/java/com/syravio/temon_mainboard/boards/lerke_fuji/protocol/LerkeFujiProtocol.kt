/*
 * Turns OpenChannel and ReadSpring commands into hex frames built by LerkeFujiCommandBuilder, and
 * reads vend results back through LerkeFujiParser. Opening a channel takes a new vend sequence and
 * records the channel and sequence, so a later result query can reuse them. Every frame built
 * advances a frame sequence that wraps within 1..255. The builders are @Synchronized, so the
 * counters and the last-vend fields change together. encode and plan each build frames, so each
 * call consumes sequence numbers.
 */
package com.syravio.temon_mainboard.boards.lerke_fuji.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.model.ComDataBean

class LerkeFujiProtocol : MainBoardProtocol {
    private companion object {
        private const val VEND_COMMAND = 0x06
        private const val MAX_SEQUENCE = 0xFF
        private val VALID_SEQUENCE = 1..MAX_SEQUENCE
    }

    /**
     * Starts at 0 so the first frame gets 1, because 0 % 255 + 1 = 1.
     */
    private var frameSequence = 0
    private var vendSequence = 0
    /**
     * The last-vend fields are written by openChannelFrame and nextVendResultQueryFromVendFrame,
     * and read by vendResultQueryFrame.
     */
    private var lastVendChannel: String? = null
    private var lastVendSequence = 0
    private var lastMergedChannel = 0

    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> maybe(openChannelFrame(command.channel))
            is MainBoardCommand.ReadSpring -> maybe(vendResultQueryFrame(command.channel))
            else -> emptyList()
        }
    }

    /**
     * The check sends a single poll frame, so parseSwitchVerifyResponse accepts only step 0.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.weak(listOf(pollFrame()))

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = LerkeFujiParser.parseSpring(hexData)

    override fun parseLight(hexData: String?): Int = -1

    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean {
        return step == 0 && LerkeFujiParser.isPollFrame(hexData)
    }

    override fun parseOpenResult(hexData: String?): Int {
        // Returns -1 when parseSpring yields null.
        return parseSpring(hexData)?.protocolCode ?: -1
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> pollingVendPlan(command.channel)
            is MainBoardCommand.ReadSpring -> queryVendResultPlan(command.channel)
            else -> super.plan(command)
        }
    }

    private fun pollingVendPlan(channel: String): CommandPlan {
        val frame = openChannelFrame(channel) ?: return CommandPlan.unsupported()
        // The vend frame is queued and polled until the vend completes, giving up after 8 seconds.
        return CommandPlan.single(frame).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
            timeoutMs = 8_000L
        )
    }

    private fun queryVendResultPlan(channel: String): CommandPlan {
        val frame = vendResultQueryFrame(channel) ?: return CommandPlan.unsupported()
        return CommandPlan.single(frame)
    }

    /**
     * Takes the channel, vend sequence and merged channel from a vend frame
     * and builds the matching vend result query.
     */
    @Synchronized
    fun nextVendResultQueryFromVendFrame(vendFrame: String?): String? {
        val body = LerkeFujiCommandBuilder.parseBytes(vendFrame) ?: return null
        // Body indices read here are: 1 is the frame sequence, 2 is the command, 3 is the channel,
        // 4 is the vend sequence and 7 is the merged channel.
        if (!LerkeFujiCommandBuilder.isValidFrame(vendFrame) || body[2] != VEND_COMMAND) return null
        // The sender's frame sequence is adopted only while our own counter is unset (0), so later
        // frames continue from it.
        if (frameSequence !in VALID_SEQUENCE) {
            frameSequence = body[1].coerceInSequence()
        }
        // The channel byte is stored as its decimal string, so byte 12 becomes "12".
        lastVendChannel = body[3].toString()
        lastVendSequence = body[4].coerceInSequence()
        lastMergedChannel = body[7].coerceInByte()
        return LerkeFujiCommandBuilder.queryVendResult(
            channel = body[3].toString(),
            vendSequence = lastVendSequence,
            frameSequence = nextFrameSequenceLocked(),
            mergedChannel = lastMergedChannel
        )
    }

    @Synchronized
    private fun openChannelFrame(channel: String): String? {
        val vendSeq = nextVendSequenceLocked()
        val frame = LerkeFujiCommandBuilder.openChannel(
            channel = channel,
            vendSequence = vendSeq,
            frameSequence = nextFrameSequenceLocked()
        ) ?: return null
        lastVendChannel = channel.trim()
        lastVendSequence = vendSeq
        lastMergedChannel = 0
        return frame
    }

    @Synchronized
    private fun vendResultQueryFrame(channel: String): String? {
        val target = channel.trim()
        // With no vend recorded yet, this returns null, so encode gives an empty list and plan
        // gives unsupported.
        val vendSeq = lastVendSequence.takeIf { it in VALID_SEQUENCE } ?: return null
        // The stored merged channel is reused only when the query targets the last vended channel;
        // otherwise 0 is sent.
        val mixedCode = if (lastVendChannel == target) lastMergedChannel else 0
        return LerkeFujiCommandBuilder.queryVendResult(
            channel = target,
            vendSequence = vendSeq,
            frameSequence = nextFrameSequenceLocked(),
            mergedChannel = mixedCode
        )
    }

    @Synchronized
    private fun pollFrame(): String = LerkeFujiCommandBuilder.poll(nextFrameSequenceLocked())

    // Sequences wrap within 1..255.
    private fun nextFrameSequenceLocked(): Int {
        // Wraps within 1..255: 254 becomes 255, and 255 becomes 1.
        frameSequence = frameSequence % MAX_SEQUENCE + 1
        return frameSequence
    }

    private fun nextVendSequenceLocked(): Int {
        vendSequence = vendSequence % MAX_SEQUENCE + 1
        return vendSequence
    }

    /**
     * Any value outside 1..255 falls back to 1.
     */
    private fun Int.coerceInSequence(): Int = takeIf { it in VALID_SEQUENCE } ?: 1

    /**
     * Clamps to 0..255, so -3 becomes 0.
     */
    private fun Int.coerceInByte(): Int = coerceIn(0, MAX_SEQUENCE)

    /**
     * A null frame becomes an empty list; otherwise it becomes a one-element list.
     */
    private fun maybe(command: String?): List<String> = command?.let(::listOf).orEmpty()
}
