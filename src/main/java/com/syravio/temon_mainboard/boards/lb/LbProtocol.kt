/*
 * Turns MainBoardCommand values into LB hex frames through LbCommandBuilder and reads replies
 * through LbParser, passing the layout's adjustedCrc to each parser call. For OpenChannel, plan
 * builds a three-frame sequence: handshake, start, then spring read. It tags that sequence with an
 * LbVendOperation for later steps. One runtimeDecoder instance is fed by acceptBytes and cleared
 * by resetRuntimeDecoder. The local connect check sends a single temperature read with its own
 * retry policy.
 */
package com.syravio.temon_mainboard.boards.lb

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.SwitchVerifyRetryPolicy
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class LbProtocol(private val config: LbConfig = LbConfig()) : MainBoardProtocol {

    /**
     * Built once from the constructor's config, so every byte fed through acceptBytes is checked
     * against that layout's adjustedCrc.
     */
    private val runtimeDecoder = LbFrameDecoder(config.layout.adjustedCrc)

    companion object {
        const val DRIVER_ID = "lb"

        /** 供应周期总超时（毫秒） */
        const val VEND_TIMEOUT_MS = 11_000L
        // Retry policy for the local connect probe: 4 attempts, 1000 ms apart, each waiting up to
        // 4000 ms.
        private const val VENDOR_PROBE_ATTEMPTS = 4
        private const val VENDOR_PROBE_INTERVAL_MS = 1_000L
        private const val VENDOR_PROBE_TIMEOUT_MS = 4_000L
    }

    override fun encode(command: MainBoardCommand): List<String> {
        // Yields at most one frame. Unlisted commands, or a builder returning null, give an empty
        // list. OpenChannel here sends only the start frame, with no handshake or spring read as
        // in plan.
        val frame = when (command) {
            is MainBoardCommand.OpenChannel -> startFrame(command)
            is MainBoardCommand.ReadSpring -> LbCommandBuilder.readSpring(command.channel, command.boardCapacity, layout)
            is MainBoardCommand.ReadTempAddress -> LbCommandBuilder.readTemperature(command.address, layout)
            // Without an address the builder's default address is used.
            MainBoardCommand.ReadTemp -> LbCommandBuilder.readTemperature(layout = layout)
            is MainBoardCommand.OpenSwitch -> LbCommandBuilder.writeOutput(command.address, command.switchIndex, command.type, layout)
            MainBoardCommand.ReadVersion -> LbCommandBuilder.readVersion(layout = layout)

            else -> null
        }
        return if (frame == null) emptyList() else listOf(frame)
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        LbParser.parseSpring(hexData, layout.adjustedCrc)

    /**
     * The context-aware overload is not supported for LB and always returns null.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        LbParser.parseTemp(hexData, layout.adjustedCrc, layout.addressOffset)

    override fun parseOpenResult(hexData: String?): Int =
        LbParser.parseOpenResult(hexData, layout.adjustedCrc)

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> {
            // A channel that cannot be resolved against boardCapacity and layout makes the whole
            // plan unsupported.
            val channelInfo = LbCommandBuilder.resolveChannel(command.channel, command.boardCapacity, layout)
            if (channelInfo == null) {
                CommandPlan.unsupported()
            } else {
                // Each frame is only built once the previous one succeeded
                val handshake = LbCommandBuilder.frameForAddress(channelInfo.address, 1, layout)
                val start = handshake?.let { startFrame(command) }
                val springFeedback = start?.let {
                    LbCommandBuilder.readSpring(command.channel, command.boardCapacity, layout)
                }
                // If any of the three frames is null the plan is unsupported, so a partial
                // sequence is never sent.
                if (handshake == null || start == null || springFeedback == null) {
                    CommandPlan.unsupported()
                } else CommandPlan(
                    listOf(FrameToSend(handshake), FrameToSend(start), FrameToSend(springFeedback)),
                    SendMode.HANDSHAKE_THEN_COMMAND,
                    ResponseMode.STREAM_STATE,
                    VEND_TIMEOUT_MS,
                ).apply {
                    // The channel string is trimmed and parsed. A value that is not a decimal
                    // integer makes toInt throw NumberFormatException.
                    runtimeData = (LbVendOperation(channel = command.channel.trim().toInt()))
                }
            }
        }

        else -> super.plan(command)
    }

    /**
     * Only the first length bytes of data are used, so a reused read buffer can be passed as is.
     */
    internal fun acceptBytes(data: ByteArray, length: Int = data.size): List<LbFrame> =
        runtimeDecoder.append(data, length)

    /**
     * Decodes one complete hex frame on its own, without touching runtimeDecoder's state.
     */
    internal fun decodeFrame(hex: String): LbFrame? =
        LbFrameCodec.decode(hex, layout.adjustedCrc)

    internal fun resetRuntimeDecoder() = runtimeDecoder.reset()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        // If the temperature read cannot be built, the check is reported as unsupported.
        val command = LbCommandBuilder.readTemperature(layout = layout) ?: return SwitchVerifyPlan.unsupported()
        val plan = SwitchVerifyPlan.strong(listOf(command))
        return plan.copy(
            steps = plan.steps.map { step ->
                step.copy(
                    retryPolicy = SwitchVerifyRetryPolicy(
                        VENDOR_PROBE_ATTEMPTS,
                        VENDOR_PROBE_INTERVAL_MS,
                        VENDOR_PROBE_TIMEOUT_MS,
                    ),
                )
            }
        )
    }

    /**
     * Only step 0 exists. It passes when the reply parses as a temperature frame.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && LbParser.parseTemp(hexData, layout.adjustedCrc, layout.addressOffset) != null

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        LbParser.parseVersion(hexData, layout.adjustedCrc)

    /**
     * Light readings are not supported, so -1 is returned for any input.
     */
    override fun parseLight(hexData: String?): Int = -1

    /**
     * Returns false for every context.
     */
    override fun controllerPollsVendStatus(context: VendCommandContext): Boolean = false

    /**
     * Read from config on each access. Because config is a val, the layout stays the same for the
     * protocol's lifetime.
     */
    private val layout get() = config.layout

    /**
     * Shared by encode and plan. Adds the configured actionTime to the command's own fields.
     */
    private fun startFrame(command: MainBoardCommand.OpenChannel): String? =
        LbCommandBuilder.openChannel(
            command.channel,
            command.runMode,
            command.lightType,
            config.actionTime,
            command.boardCapacity,
            layout,
        )
}
