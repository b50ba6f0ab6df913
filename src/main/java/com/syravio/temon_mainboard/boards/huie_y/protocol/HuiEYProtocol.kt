/*
 * Builds HuiE-Y vend frames and parses board replies with the shared HuiE codec, parser and
 * decoder. plan encodes an OpenChannel into one frame for the secondary port, sent with queued
 * polling and a 60-second timeout. It also records, keyed by that frame, whether the command's
 * lightType was 1, and mainVendFrame later consumes that record to pick the motor command. Only
 * OpenChannel and ReadVersion encode to frames, and light and temperature parsing always report
 * nothing. The packet-id counter and the verification decoder keep their state across calls.
 */
package com.syravio.temon_mainboard.boards.huie_y.protocol

import com.syravio.temon_mainboard.boards.huie.protocol.HuiECommandBuilder
import com.syravio.temon_mainboard.boards.huie.protocol.HuiECompatFrameDecoder
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEFrameCodec
import com.syravio.temon_mainboard.boards.huie.protocol.HuiEParser
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.concurrent.atomic.AtomicInteger

/**
 * HuiE-Y protocol wrapper around the shared HuiE wire codec.
 */
class HuiEYProtocol(
    private val pid: Int = DEFAULT_PID,
) : MainBoardProtocol {
    /**
     * Keyed by the exact encoded frame string, written in plan and removed in mainVendFrame, both
     * under a lock on the map; a second plan yielding the same string before it is consumed
     * overwrites the earlier flag.
     */
    private val dropDetectionByRequest = mutableMapOf<String, Boolean>()

    /**
     * Each OpenChannel encode draws a new id from nextPid, so encode, called directly or through
     * plan, advances the counter even if the frame is never sent; a non-integer channel becomes
     * -1.
     */
    override fun encode(command: MainBoardCommand): List<String> =
        when (command) {
            is MainBoardCommand.OpenChannel ->
                listOfNotNull(
                    HuiEYCommandBuilder.vend(
                        pid = nextPid(),
                        channel = command.channel.toIntOrNull() ?: -1,
                    ),
                )

            MainBoardCommand.ReadVersion ->
                listOf(HuiECommandBuilder.versionQuery())

            else -> emptyList()
        }

    override fun plan(command: MainBoardCommand): CommandPlan {
        if (command !is MainBoardCommand.OpenChannel) return super.plan(command)
        // If the builder returns null the list is empty, and the command is reported unsupported
        // instead of planned with no frames.
        val frame = encode(command).firstOrNull() ?: return CommandPlan.unsupported()
        synchronized(dropDetectionByRequest) { dropDetectionByRequest[frame] = command.lightType == 1 }
        return CommandPlan(
            frames = listOf(FrameToSend(frame, PortRole.SECONDARY)),
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = VEND_TIMEOUT_MS,
        )
    }

    internal fun mainVendFrame(
        channel: Int,
        request: String,
        orderCode: String,
    ): String? {
        // remove reads and clears the flag in one step, so it applies once; a request string never
        // planned gives null and thus no drop detection.
        val needDrop = synchronized(dropDetectionByRequest) { dropDetectionByRequest.remove(request) == true }
        // Motor command 0x70 when drop detection was requested for this frame, 0x60 otherwise.
        val command = if (needDrop) 0x70 else 0x60
        return HuiECommandBuilder.motorFrame(
            position = channel,
            command = command,
            shipTime = 10,
            orderCode = orderCode,
        )
    }

    override fun parseOpenResult(hexData: String?): Int =
        HuiEParser.parseSpring(hexData)?.protocolCode ?: -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = HuiEParser.parseSpring(hexData)

    /**
     * The vend context is ignored; this parses exactly like the one-argument overload.
     */
    override fun parseSpring(
        hexData: String?,
        context: VendCommandContext,
    ): ComDataBean.DataStatus? = HuiEParser.parseSpring(hexData)

    override fun parseVersion(hexData: String?): ComDataBean.Version? = HuiEParser.parseVersion(hexData)

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun isValidPassiveFrame(hexData: String?): Boolean =
        HuiEFrameCodec.decode(hexData) != null || HuiEYFrameCodec.decode(hexData) != null

    override fun buffersConnectionFrames(): Boolean = true

    /**
     * One decoder instance is reused for every verification read.
     */
    private val verificationDecoder = HuiECompatFrameDecoder()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOfNotNull(HuiECommandBuilder.checkFreeQuery()))

    override fun parseLocalConnectVerifyResponse(
        step: Int,
        hexData: String?,
    ): Boolean =
        when (step) {
            // The verify plan holds only the check-free query, so only step 0 exists; it passes if
            // any decoded frame is a check-free response.
            0 -> verificationDecoder.append(hexData).any { frame -> HuiEParser.isCheckFreeResponse(frame) }
            else -> false
        }

    // Packet id wraps back to 0 after 0xFF.
    internal fun nextPid(): Int = pidCounter.getAndUpdate { value -> if (value >= PID_MASK) 0 else value + 1 }

    /**
     * Seeded with pid masked to 0..0xFF, so pid 0x1FF starts at 0xFF; getAndUpdate returns the old
     * value, so the default hands out 1, 2, … 0xFF, then 0.
     */
    private val pidCounter = AtomicInteger(pid and PID_MASK)

    companion object {
        const val DRIVER_ID = "huie_y"
        const val DEFAULT_PID = 0x01
        private const val PID_MASK = 0xFF
        const val VEND_TIMEOUT_MS = 60_000L
    }
}
