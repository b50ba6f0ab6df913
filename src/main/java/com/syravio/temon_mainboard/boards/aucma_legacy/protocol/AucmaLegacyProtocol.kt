/*
 * Turns mainboard commands into hex frames for an older vending board and reads that board's
 * replies back into shared result objects. encode builds vend, status and reset frames through
 * LegacyAucmaFrames, and plan wraps the first frame in a queued-polling ACK plan. That plan
 * carries the reply command code and the address byte that the answer must echo. Every parser
 * first passes the input through reply, which finds the frame and checks its header, length, tail
 * and checksum before any fixed offset is read. Vend frames take a flow number that, by default,
 * comes from one counter shared by all instances.
 */
package com.syravio.temon_mainboard.boards.aucma_legacy.protocol

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.ChannelInventory
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyRetryPolicy
import com.syravio.temon_mainboard.core.SwitchVerifyStep
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.VerificationLevel
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.concurrent.atomic.AtomicInteger

/**
 * channelOffset is subtracted from the external channel number, so with offset 2 the external
 * channel "12" reaches the board as 10.
 */
class AucmaLegacyProtocol(
    private val channelOffset: Int = 0,
    private val flowProvider: () -> Int = { nextFlow() }
) : MainBoardProtocol {
    override fun actionPlan(action: JsonObject): CommandPlan {
        if (action.get("action")?.asString != "TEST_CHANNEL") return CommandPlan.unsupported()
        val outChannel = action["channel"]?.asString?.toIntOrNull() ?: return CommandPlan.unsupported()
        val channel = outChannel - channelOffset
        // The board channel must fit in 1..255, so the offset cannot push it to zero, a negative
        // value or past one byte.
        if (channel !in 1..255) return CommandPlan.unsupported()
        // A null vend frame makes the plan unsupported instead of sending nothing.
        val frame = LegacyAucmaFrames.vend(flowProvider(), channel) ?: return CommandPlan.unsupported()
        return ackPlan(listOf(frame), REPLY_VEND, VEND_TIMEOUT_MS)
    }

    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = true

    override fun encode(command: MainBoardCommand): List<String> { return when (command) {
        is MainBoardCommand.OpenChannel -> {
            val outChannel = command.channel.toIntOrNull() ?: return emptyList()
            val channel = outChannel - channelOffset
            if (channel !in 1..255) return emptyList()
            // listOfNotNull leaves an empty list when no vend frame is built, and ackPlan then
            // reports the command as unsupported.
            listOfNotNull(LegacyAucmaFrames.vend(flowProvider(), channel))
        }
        is MainBoardCommand.ReadSpring -> listOf(LegacyAucmaFrames.status())
        // The version is read from the reset reply, so a version request sends a reset frame.
        MainBoardCommand.ReadVersion -> listOf(LegacyAucmaFrames.reset())
        else -> emptyList()
    } }

    override fun parseLight(hexData: String?): Int = -1

    override fun parseOpenResult(hexData: String?): Int {
        val bytes = reply(hexData) ?: return -1
        // Returns 1 only for a checked frame with 0x02 at byte 3 and the vend reply code at byte
        // 4; any other input, null included, gives -1.
        return if (bytes.getOrNull(3) == 0x02 && bytes.getOrNull(4) == REPLY_VEND) 1 else -1
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val bytes = reply(hexData) ?: return null
        if (bytes.getOrNull(3) != 0x01 || bytes.getOrNull(4) != REPLY_STATUS) return null
        // Byte 8 is the highest offset read, so a valid frame still needs at least 17 bytes. For
        // example, byte 8 = 0x20 gives detected = 1.
        if (bytes.size < 17) return null
        val state = bytes[6]
        val detected = (bytes[8] ushr 5) and 0x01
        // Map the board's state byte and detection bit to the shared protocol codes
        val code = when (state) {
            0x00 -> if (detected == 0) 25 else 14
            0x01 -> if (detected == 0) 21 else 27
            0x02 -> 22
            0x03 -> 26
            else -> 0
        }
        return ComDataBean.DataStatus().apply {
            protocolCode = code
            protocolStateCode = state
            protocolDetectionCode = detected
        }
    }

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return parseSpring(hexData)?.apply {
            // A channel that is not numeric leaves channelNo null.
            channelNo = context.channel.toIntOrNull()
        }
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        val bytes = reply(hexData) ?: return null
        if (!isSuccessfulResetReply(bytes)) return null
        return ComDataBean.Version().apply {
            // Byte 7 is formatted as two hex digits, so 0x05 gives "AUCMA-LEGACY-05".
            Version = "AUCMA-LEGACY-%02X".format(bytes.getOrNull(7) ?: 0)
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> ackPlan(encode(command), REPLY_VEND, VEND_TIMEOUT_MS)
            is MainBoardCommand.ReadSpring -> ackPlan(encode(command), REPLY_STATUS, QUERY_TIMEOUT_MS)
            MainBoardCommand.ReadVersion -> ackPlan(encode(command), REPLY_RESET, QUERY_TIMEOUT_MS)
            else -> CommandPlan.unsupported()
        }
    }

    // Only step 0 can succeed, because the verify plan contains just the reset step.
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean = step == 0 && resetSucceeded(hexData)

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        return SwitchVerifyPlan(
            level = VerificationLevel.STRONG,
            steps = listOf(
                SwitchVerifyStep(
                    index = 0,
                    frame = LegacyAucmaFrames.reset(),
                    retryPolicy = SwitchVerifyRetryPolicy(3, 500L, 1500L)
                )
            )
        )
    }

    // Any non-empty list is rejected with a message, and an empty list returns null.
    override fun validateInventories(inventories: List<ChannelInventory>): String? = if (inventories.isNotEmpty()) "legacy board does not support inventory writes" else null

    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long? = VEND_TIMEOUT_MS

    // Only the first frame is used. Characters 6–7 of the hex string are byte 3, so the frame must
    // have at least 8 characters.
    private fun ackPlan(frames: List<String>, reply: Int, timeoutMs: Long = QUERY_TIMEOUT_MS): CommandPlan {
        val frame = frames.firstOrNull() ?: return CommandPlan.unsupported()
        val plan = CommandPlan.single(frame).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.ACK,
            timeoutMs = timeoutMs
        )
        // The address byte of the outgoing frame is what the reply must echo
        plan.runtimeData = LegacyAucmaExpectedReply(
            command = reply,
            address = frame.substring(6, 8).toInt(16)
        )
        return plan
    }

    // Finds a 0x7E-headed frame (length byte, 0x00 marker, 0xED tail) and checks its checksum
    private fun reply(hexData: String?): List<Int>? {
    val clean = hexData
        ?.filterNot(Char::isWhitespace)
        ?.uppercase()
        .orEmpty()

    // Ten bytes is the smallest length the header search accepts, and an odd digit count cannot
    // split into bytes.
    if (clean.length < 20 || clean.length % 2 != 0) return null

    // Any pair that is not hex makes the whole input null.
    val bytes = runCatching {
        clean.chunked(2).map { it.toInt(16) }
    }.getOrNull() ?: return null

    // The first 0x7E that has a length byte in 10..(bytes remaining) and 0x00 after it is taken as
    // the frame start.
    val start = bytes.indices.firstOrNull { index ->
        index + 4 < bytes.size &&
        bytes[index] == 0x7E &&
        bytes[index + 1] in 10..(bytes.size - index) &&
        bytes[index + 2] == 0x00
    } ?: return null

    val total = bytes[start + 1]
    val end = start + total - 1
    // For example, start 0 with length 12 gives end 11, and that byte must be 0xED.
    if (end >= bytes.size || bytes[end] != 0xED) return null

    val frame = bytes.subList(start, end + 1)

    // With length 12, bytes 0–9 are summed, the low byte of the sum must equal byte 10, and byte
    // 11 is the tail.
    val bodyEnd = total - 2
    val body = frame.take(bodyEnd)
    val checksum = body.sum() and 0xff
    val receivedChecksum = frame[bodyEnd]
    if (checksum != receivedChecksum) return null

    // Parser offsets count from the 0x7E header, not from the start of the input.
    return frame
}

    private fun isSuccessfulResetReply(bytes: List<Int>): Boolean {
    return bytes.getOrNull(3) == 0x01 &&
        bytes.getOrNull(4) == REPLY_RESET &&
        ((bytes.getOrNull(7) ?: 0) and 0x01) != 0
}

    private fun resetSucceeded(hexData: String?): Boolean = reply(hexData)?.let(::isSuccessfulResetReply) == true

    private companion object {
        const val QUERY_TIMEOUT_MS = 4_000L
        const val VEND_TIMEOUT_MS = 20_000L
        const val REPLY_VEND = 0xA1
        const val REPLY_STATUS = 0x91
        const val REPLY_RESET = 0xA2
        val flow = AtomicInteger(0)

        /**
         * The counter runs 1, 2 … 255, 0, 1, wrapping at one byte.
         */
        fun nextFlow(): Int = flow.updateAndGet { (it + 1) and 0xFF }
    }
}
