/*
 * Turns generic mainboard commands into LyyBox frames and turns incoming hex data back into
 * version and vend-status beans. Only OpenChannel and ReadVersion produce frames; every other
 * command encodes to an empty list. Incoming data goes through two separate decoder instances: one
 * for version replies and one for vend results. Both parseSpring overloads and parseOpenResult
 * feed the same spring decoder.
 */
package com.syravio.temon_mainboard.boards.lyy_box.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class LyyBoxProtocol : MainBoardProtocol {
    /**
     * Separate instances keep version traffic and vend traffic from sharing decoder state.
     */
    private val versionDecoder = LyyBoxFrameDecoder()
    private val springDecoder = LyyBoxFrameDecoder()

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> {
            // Trimming lets " 12 " parse as 12. A non-numeric channel such as "A1" gives null and
            // then an empty list, which plan turns into unsupported.
            val channel = command.channel.trim().toIntOrNull()
            // The codec may return null for a channel it cannot address, and that case also yields
            // an empty list.
            channel?.let { LyyBoxFrameCodec.vend(it) }?.let { listOf(it) } ?: emptyList()
        }
        MainBoardCommand.ReadVersion -> listOf(LyyBoxFrameCodec.readId())
        else -> emptyList()
    }

    /**
     * Switch verification reuses the read-id frame that ReadVersion encodes.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.weak(encode(MainBoardCommand.ReadVersion))

    override fun plan(command: MainBoardCommand): CommandPlan {
        // Commands other than vends fall back to the interface's default plan.
        if (command !is MainBoardCommand.OpenChannel) return super.plan(command)
        val frame = encode(command).firstOrNull() ?: return CommandPlan.unsupported()
        // Vend plans wait up to VEND_TIMEOUT_MS for the result frame.
        return CommandPlan.single(frame).copy(timeoutMs = VEND_TIMEOUT_MS)
    }

    /**
     * Returns false for every context, so vend outcomes arrive only through frames decoded by
     * parseSpring.
     */
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    override fun buffersConnectionFrames(): Boolean = true

    // Version replies are frames with command 0x02; their parameters are reported as hex.
    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        versionDecoder.append(hexData).firstOrNull { it.command == 0x02 }?.let {
            ComDataBean.Version().apply { Version = it.parameters.toHex() }
        }

    /**
     * Temperature is never reported: the result is null for any input.
     */
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    /**
     * Light status is never decoded: the result is -1 for any input.
     */
    override fun parseLight(hexData: String?): Int = -1

    /**
     * Reports the result code of the first decodable vend frame, or -1 when no such frame is
     * found.
     */
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.protocolCode ?: -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        springDecoder.append(hexData).firstNotNullOfOrNull { frame -> vendStatus(frame) }

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        val channel = context.channel.trim().toIntOrNull()
        // Only a result for the channel of this vend counts.
        return springDecoder.append(hexData).firstNotNullOfOrNull { frame ->
            vendStatus(frame)?.takeIf { it.channelNo != null && it.channelNo == channel }
        }
    }

    // Vend result frames use command 0x01: two address bytes for the channel, then the result code.
    private fun vendStatus(frame: LyyBoxFrame): ComDataBean.DataStatus? {
        // Frames with another command, or with fewer than three parameters, are skipped rather
        // than failing.
        if (frame.command != 0x01 || frame.parameters.size < 3) return null
        // Masking maps signed bytes into the range 0..255, so a byte of -1 becomes 255.
        val b1 = frame.parameters[0].toInt() and 0xff
        val b2 = frame.parameters[1].toInt() and 0xff
        val status = frame.parameters[2].toInt() and 0xff
        // An address pair that channelOf cannot map drops the frame.
        val channel = LyyBoxFrameCodec.channelOf(b1, b2) ?: return null
        return ComDataBean.DataStatus().apply {
            protocolCode = status
            channelNo = channel
        }
    }

    companion object {
        const val DRIVER_ID = "lyy_box"
        /**
         * Fifteen seconds.
         */
        const val VEND_TIMEOUT_MS = 15_000L
    }
}

