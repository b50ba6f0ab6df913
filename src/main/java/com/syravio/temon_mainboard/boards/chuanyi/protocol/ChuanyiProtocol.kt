/*
 * Adapts this board to the shared main-board protocol: vend and query frames are built from
 * numeric channel strings, connections are checked with one retried handshake, and incoming hex
 * chunks are decoded into vend results. Two decoders keep separate partial-frame buffers across
 * calls, one for connect verification and one for vend replies. Light, temperature, version and
 * context-aware spring parsing return -1 or null.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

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

internal class ChuanyiProtocol : MainBoardProtocol {
    override fun buffersConnectionFrames(): Boolean = true

    /**
     * Weak verification with a single handshake step, sent up to 3 times 3 s apart, with a 9 s
     * timeout.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan(
            level = VerificationLevel.WEAK,
            steps =
                listOf(
                    SwitchVerifyStep(
                        index = 0,
                        frame = ChuanyiCommandBuilder.handshake(),
                        retryPolicy =
                            SwitchVerifyRetryPolicy(
                                maxAttempts = CONNECT_VERIFY_ATTEMPTS,
                                retryIntervalMs = CONNECT_VERIFY_RETRY_INTERVAL_MS,
                                timeoutMs = CONNECT_VERIFY_TIMEOUT_MS,
                            ),
                    ),
                ),
        )

    override fun localConnectVerifyPlan(): SwitchVerifyPlan = switchVerifyPlan()

    /**
     * Channels are trimmed and parsed as Int, so " 12 " gives vend(12); a blank or non-numeric
     * channel, or any other command type, yields an empty list.
     */
    override fun encode(command: MainBoardCommand): List<String> =
        when (command) {
            is MainBoardCommand.OpenChannel ->
                command.channel.trim().toIntOrNull()?.let { ChuanyiCommandBuilder.vend(it) }?.let(::listOf).orEmpty()
            is MainBoardCommand.ReadSpring ->
                command.channel.trim().toIntOrNull()?.let { ChuanyiCommandBuilder.query(it) }?.let(::listOf).orEmpty()
            else -> emptyList()
        }

    override fun plan(command: MainBoardCommand): CommandPlan =
        when (command) {
            is MainBoardCommand.OpenChannel -> {
                // An unparsable channel leaves encode empty, so the plan becomes unsupported
                // rather than sending nothing.
                val payload = encode(command).firstOrNull() ?: return CommandPlan.unsupported()
                // A vend sends a handshake before the vend frame, then follows streamed state for
                // up to 15 s.
                CommandPlan.single(payload).copy(
                    sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
                    responseMode = ResponseMode.STREAM_STATE,
                    timeoutMs = 15_000L,
                )
            }
            else -> super.plan(command)
        }

    /**
     * -1 means no vend-result frame has been decoded from the data received so far.
     */
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.protocolCode ?: -1

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        // Chunks accumulate in springDecoder; the first decoded frame that vendResult accepts
        // supplies the result, and null is returned until one arrives.
        val result = springDecoder.append(hexData).firstNotNullOfOrNull(ChuanyiParser::vendResult) ?: return null
        return ComDataBean.DataStatus().apply {
            // Both codes carry the same raw byte, e.g. 0x00 gives 0 for each.
            protocolStateCode = result
            protocolCode = result
        }
    }

    override fun parseSpring(
        hexData: String?,
        context: VendCommandContext,
    ): ComDataBean.DataStatus? = null

    override fun parseLocalConnectVerifyResponse(
        step: Int,
        hexData: String?,
    ): Boolean {
        // The plan defines only step 0, so any other step fails.
        if (step != 0) return false
        // A separate decoder keeps handshake bytes out of the vend-result buffer; true once any
        // decoded frame is a handshake ack.
        return verificationDecoder.append(hexData).any(ChuanyiParser::isHandshakeAck)
    }

    override fun isValidPassiveFrame(hexData: String?): Boolean = false

    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = super.controllerPollsVendStatus(context)

    /**
     * Decoders are per-instance fields, so partial frames carry over between calls.
     */
    private val verificationDecoder = ChuanyiFrameDecoder()
    private val springDecoder = ChuanyiFrameDecoder()

    companion object {
        const val DRIVER_ID = "chuanyi"
        private const val CONNECT_VERIFY_RETRY_INTERVAL_MS = 3_000L
        private const val CONNECT_VERIFY_TIMEOUT_MS = 9_000L
        private const val CONNECT_VERIFY_ATTEMPTS = 3
    }
}
