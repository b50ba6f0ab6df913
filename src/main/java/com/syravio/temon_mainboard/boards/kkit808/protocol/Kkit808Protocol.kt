package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * Protocol for the kkit808 board. Vends are gated on the session state shared by planning, spring
 * parsing and passive acknowledgements.
 */
class Kkit808Protocol(
    private val keyProvider: () -> Int = Kkit808CommandBuilder::randomKey,
    internal val baudRate: Int = DEFAULT_BAUD_RATE,
    /**
     * How a vend is opened: [Kkit808Variant.ENCRYPTED] uses a key handshake followed by a
     * key-encrypted open, [Kkit808Variant.PLAIN] a single fixed open frame.
     */
    internal val variant: Kkit808Variant = Kkit808Variant.ENCRYPTED,
) : MainBoardProtocol {
    internal val sessionState = Kkit808SessionState()
    /**
     * Has its own buffer, so connect probes do not mix with vend status input.
     */
    private val verificationDecoder = Kkit808FrameDecoder()

    // Decoder dedicated to the spring status stream, not shared with any other read.
    private val springDecoder = Kkit808FrameDecoder()
    /**
     * Separate from the spring decoder so that passive reads do not take bytes from the spring
     * stream.
     */
    private val passiveDecoder = Kkit808FrameDecoder()

    override fun buffersConnectionFrames(): Boolean = true

    // The local connect check uses the same status-query probe as the switch verification.
    override fun localConnectVerifyPlan() = switchVerifyPlan()

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        parseSwitchVerifyResponse(step, hexData)

    /**
     * A builder that returns null gives an empty list, so no frame is sent.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.OpenMachineDoor,
        MainBoardCommand.CloseMachineDoor,
        MainBoardCommand.ReadVersion,
        -> emptyList()

        // Restart always targets address 1.
        MainBoardCommand.Restart -> singleOrEmpty(Kkit808CommandBuilder.restart(1))
        is MainBoardCommand.OpenChannel -> singleOrEmpty(Kkit808CommandBuilder.openChannel(command.channel))
        // Status query for the given board address.
        is MainBoardCommand.ReadSpring -> singleOrEmpty(Kkit808CommandBuilder.queryStatus(command.channel))
        // Commands this board does not support produce no frames.
        is MainBoardCommand.ReadHumidity,
        is MainBoardCommand.ReadTempAddress,
        is MainBoardCommand.ReadTemps,
        is MainBoardCommand.OpenAdh815MergedChannel,
        is MainBoardCommand.ReadAdh815Config,
        is MainBoardCommand.WriteAdh815Config,
        is MainBoardCommand.WriteAdh815RunMode,
        is MainBoardCommand.WriteAdh815Temp,
        is MainBoardCommand.WriteChannelPrices,
        is MainBoardCommand.WriteChannelInventories,
        MainBoardCommand.OpenDeviceDoor,
        is MainBoardCommand.OpenSwitch,
        is MainBoardCommand.OpenLock,
        is MainBoardCommand.CloseLock,
        MainBoardCommand.LightOpen,
        MainBoardCommand.LightRead,
        MainBoardCommand.LightClose,
        MainBoardCommand.ReadTemp,
        -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> {
            // The spring buffer is cleared only when no command is active, so bytes of a reply
            // still in flight are not lost.
            if (!sessionState.isCommandActive) {
                springDecoder.reset()
            }
            vendPlan(command.channel)
        }
        else -> super.plan(command)
    }

    private fun vendPlan(channel: String): CommandPlan {
        // If any frame cannot be built, the plan is unsupported instead of sending only some of
        // them.
        val target = resolve(channel) ?: return CommandPlan.unsupported()
        val query = Kkit808CommandBuilder.queryStatus(target.address) ?: return CommandPlan.unsupported()
        val ack = Kkit808CommandBuilder.ack(target.address) ?: return CommandPlan.unsupported()
        val openChannelFrames = when (variant) {
            // A key outside APK_KEY_RANGE makes the plan unsupported; no other key is tried.
            Kkit808Variant.ENCRYPTED -> {
                // Key handshake for the target address, then an open encrypted with the same key.
                val key = keyProvider().takeIf { it in Kkit808CommandBuilder.APK_KEY_RANGE }
                    ?: return CommandPlan.unsupported()
                val handshake = Kkit808CommandBuilder.keyHandshake(target.address, key)
                    ?: return CommandPlan.unsupported()
                val openChannel = Kkit808CommandBuilder.securedOpenChannel(channel, key)
                    ?: return CommandPlan.unsupported()
                listOf(FrameToSend(handshake), FrameToSend(openChannel))
            }
            // A single fixed open frame, no handshake and no key.
            Kkit808Variant.PLAIN -> {
                val openChannel = Kkit808CommandBuilder.openChannel(channel)
                    ?: return CommandPlan.unsupported()
                listOf(FrameToSend(openChannel))
            }
        }
        // Frames go out in a fixed order: status query, acknowledgement, then the open frames.
        return CommandPlan(
            frames = listOf(
                FrameToSend(query),
                FrameToSend(ack),
            ) + openChannelFrames,
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            // The acknowledgement wait has to outlast the whole vend.
            responseMode = ResponseMode.ACK,
            timeoutMs = VEND_START_TIMEOUT_MS,
        )
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseLight(hexData: String?): Int = -1

    // Verified once any decoded status frame answers for address 1.
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        if (step == 0) verificationDecoder.append(hexData)
            .mapNotNull(Kkit808Parser::pollFrame)
            .any { Kkit808Parser.matchesResponseAddress(it.address, 1) }
        else
            false

    override fun runModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan {
        // Addresses with mode 0 get no frame.
        val targetModes = runModeByAddress.filterValues { it != 0 }.toMap()
        val frames = targetModes.mapNotNull { (address, mode) ->
            Kkit808CommandBuilder.setMode(address, mode)?.let { FrameToSend(it, delayAfterMs = CONFIG_FRAME_DELAY_MS) }
        }
        // One address that cannot be encoded makes the whole plan unsupported, as does an empty
        // map. For example, {1: 2, 2: 0} drops address 2 and sends one DIRECT frame.
        if (frames.size != targetModes.size || frames.isEmpty()) {
            return CommandPlan.unsupported()
        }
        return CommandPlan(
            frames = frames,
            sendMode = if (frames.size == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE,
        )
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        parseDecodedSpring(hexData, null)

    // Channel-aware spring parse; a state-0 frame for the target channel lets a stored
    // completed result be reported instead.
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        parseDecodedSpring(hexData, context)

    private fun parseDecodedSpring(
        hexData: String?,
        context: VendCommandContext?,
    ): ComDataBean.DataStatus? {
        val target = resolve(context?.channel)
        // Frames without an address are attributed to the target, or to address 1.
        val targetAddress = target?.address ?: 1
        // The decoder buffers input, since a reply can straddle chunks.
        val frames = springDecoder.append(hexData)
            .mapNotNull(Kkit808Parser::pollFrame)
            .map { frame ->
                if (frame.address == 0) {
                    frame.copy(address = targetAddress)
                } else {
                    frame
                }
            }
        // An incomplete frame stays buffered for the next chunk.
        if (frames.isEmpty()) return null
        val candidates = if (target != null) {
            if (frames.any { it.address == target.address && it.state == 0x00 }) {
                sessionState.consumeCompletedResult(target.address, target.motorIndex)
                    ?.let { return Kkit808Parser.parseSpring(it, context) }
            }
            // State-0 frames for the target address are kept whatever their motor; other frames
            // must match the target motor.
            frames.filter { frame ->
                frame.address == target.address &&
                    (frame.state == 0x00 || frame.motorIndex == target.motorIndex)
            }
        } else {
            frames
        }
        // The last completed (state 0x02) frame wins over earlier ones; with none, the first
        // candidate is reported.
        val frame = candidates.lastOrNull { it.state == 0x02 } ?: candidates.firstOrNull()
            ?: return null
        // A completed frame is shown as still running (state 0x01) until the session accepts
        // completed results, so completion is not reported too early.
        val displayFrame = if (frame.state == 0x02 && !sessionState.acceptsCompletedResults()) {
            frame.copy(state = 0x01)
        } else {
            frame
        }
        return Kkit808Parser.parseSpring(displayFrame, context)
    }

    override fun parseOpenResult(hexData: String?): Int = Kkit808Parser.parseOpenResult(hexData)

    // Maps a channel to its board address and motor, or null for no or an unknown channel.
    private fun resolve(channel: String?): Kkit808CommandBuilder.ChannelTarget? =
        channel?.let(Kkit808CommandBuilder::resolveChannel)

    /**
     * Connect probe: a status query to the board at address 1.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOfNotNull(Kkit808CommandBuilder.queryStatus(1)))

    override fun passiveAcks(hexData: String?): List<String> {
        if (sessionState.isCommandActive) {
            // No passive acknowledgements while a command is active; buffered input is dropped.
            passiveDecoder.reset()
            return emptyList()
        }
        // Only completed (state 0x02) frames are acknowledged. Address 0 is acknowledged as
        // address 1, and repeated acknowledgements are sent once.
        return passiveDecoder.append(hexData)
            .mapNotNull(Kkit808Parser::pollFrame)
            .filter { it.state == 0x02 }
            .mapNotNull { Kkit808CommandBuilder.ack(it.address.takeIf { address -> address != 0 } ?: 1) }
            .distinct()
    }

    private fun singleOrEmpty(frame: String?): List<String> =
        frame?.let { listOf(it) } ?: emptyList()

    private companion object {
        const val CONFIG_FRAME_DELAY_MS = 50L
        const val DEFAULT_BAUD_RATE = 9600
        const val DEFAULT_ADDRESS = 1

        // How long to wait for the vend's acknowledgement.
        const val VEND_START_TIMEOUT_MS = 65_000L
    }
}
