/*
 * Adapts the M2301 frame helpers to MainBoardProtocol, turning commands into hex frames and hex
 * replies into status objects. Both read commands map to the same single status read at
 * config.address. Every reply parse goes through parseM2301Status, which turns the hex text into
 * bytes and checks them with M2301WzDcm1pFrames. An OpenChannel plan sends one shipment write on
 * the main port after a handshake, uses a timeout picked by config.legacyM2301Only, and attaches
 * an M2301WzVendOperation as runtime data. Temperature and light are not read.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyRetryPolicy
import com.syravio.temon_mainboard.core.SwitchVerifyStep
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.VerificationLevel
import com.syravio.temon_mainboard.model.ComDataBean

class M2301WzDcm1pProtocol(
    val config: M2301WzDcm1pConfig = M2301WzDcm1pConfig(),
) : MainBoardProtocol {

    /**
     * A channel that is not a number becomes -1, which fails the range check in m2301WriteShipment
     * and throws; plan checks the range first and returns unsupported instead. Commands not listed
     * here produce no frames.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.ReadSpring,
        MainBoardCommand.ReadVersion ->
            listOf(M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.m2301ReadStatus(config.address)))
        is MainBoardCommand.OpenChannel ->
            listOf(M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.m2301WriteShipment(config.address, command.channel.trim().toIntOrNull() ?: -1)))
        else -> emptyList()
    }

    /**
     * The version text is built from the two status bytes, for example "M2301 state=1 fault=0".
     */
    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        val state = parseM2301Status(hexData) ?: return null
        return ComDataBean.Version().apply {
            Version = "M2301 state=${state.first} fault=${state.second}"
        }
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val state = parseM2301Status(hexData) ?: return null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = state.first
            protocolCode = state.second
        }
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseLight(hexData: String?): Int = -1

    /**
     * The result is the second status byte, or -1 when the reply does not parse.
     */
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.protocolCode ?: -1

    /**
     * One status read at step 0, tried up to 2 times 250 ms apart, with each attempt waiting up to
     * 1000 ms.
     */
    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan(
            level = VerificationLevel.STRONG,
            steps = listOf(
                SwitchVerifyStep(
                    0,
                    frame = M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.m2301ReadStatus(config.address)),
                    retryPolicy = SwitchVerifyRetryPolicy(maxAttempts = 2, retryIntervalMs = 250L, timeoutMs = 1000L),
                ),
            ),
        )

    /**
     * Only step 0 is defined, so any other step fails even when the reply is valid.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && parseM2301Status(hexData) != null

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> {
            val channel = command.channel.trim().toIntOrNull()
            // Checking the range here keeps the require in m2301WriteShipment from throwing on bad
            // input.
            if (channel == null || channel !in 1..100) {
                CommandPlan.unsupported()
            } else {
                CommandPlan(
                    frames = listOf(
                        FrameToSend(
                            hex = M2301WzDcm1pFrames.hex(
                                M2301WzDcm1pFrames.m2301WriteShipment(config.address, channel),
                            ),
                            portRole = PortRole.MAIN,
                        ),
                    ),
                    sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
                    responseMode = ResponseMode.STREAM_STATE,
                    timeoutMs = if (config.legacyM2301Only) OLD_VEND_TIMEOUT_MS else NEW_VEND_TIMEOUT_MS,
                ).also {
                    // The motor address is the channel plus one, so channel 5 gives
                    // dcmMotorAddress 6. The operation carries the same legacy flag that chose the
                    // timeout.
                    it.runtimeData = M2301WzVendOperation(
                        channel = channel,
                        address = config.address,
                        dcmMotorAddress = channel + 1,
                        legacyM2301Only = config.legacyM2301Only,
                    )
                }
            }
        }
        is MainBoardCommand.ReadSpring,
        MainBoardCommand.ReadVersion,
        -> CommandPlan.single(M2301WzDcm1pFrames.hex(M2301WzDcm1pFrames.m2301ReadStatus(config.address)))
        else -> super.plan(command)
    }

    /**
     * Returns false for every vend context.
     */
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    /**
     * This overload returns null for every frame, so vend replies are not turned into DataStatus
     * here.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = null

    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        parseLocalConnectVerifyResponse(step, hexData)

    /**
     * Whitespace is removed and the text is split into two-character pairs. An odd length leaves a
     * one-character pair and gives null. A pair that is not hex returns null from the whole
     * function through the non-local return inside map.
     */
    internal fun parseM2301Status(hexData: String?): Pair<Int, Int>? {
        val frame = hexData
            ?.filterNot { it.isWhitespace() }
            ?.chunked(2)
            ?.takeIf { it.isNotEmpty() && it.all { item -> item.length == 2 } }
            ?.map { it.toIntOrNull(16)?.toByte() ?: return null }
            ?.toByteArray()
            ?: return null
        // Address, size, function code and CRC are all checked by the frame parser.
        return M2301WzDcm1pFrames.parseM2301Status(frame, config.address)
    }

    companion object {
        const val DRIVER_ID: String = ""
        /**
         * Used when legacyM2301Only is false; OLD_VEND_TIMEOUT_MS is used when it is true.
         */
        const val NEW_VEND_TIMEOUT_MS: Long = 15_000L
        const val OLD_VEND_TIMEOUT_MS: Long = 20_000L
    }
}
