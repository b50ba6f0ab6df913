/*
 * Translates device commands into hex frames built by ControllerFrameCodec and reads incoming hex
 * through ResponseParser for three purposes: poll replies, passive acknowledgements and switch
 * verification. Each of those three inputs has its own FrameParser7, so resetting one leaves the
 * others untouched. sessionState steers each path: while a command is active, passive acks are
 * suppressed and opening a channel keeps the poll decoder's state. While the session is not idle,
 * a state-2 poll frame is reported as state 1. Opening a channel yields a multi-frame handshake
 * plan, while encodeCommand gives at most one frame per command.
 */
package unnamed

class FrameProtocol(
    private val keyProvider: () -> Int = ControllerFrameCodec::randomKey,
    val baudRate: Int = DEFAULT_BAUD_RATE,
    val variant: KeyVariant = KeyVariant.ENCRYPTED
) : BoardProtocol {

    /**
     * Its isCommandActive and isCommandIdle flags steer passiveFrames, commandPlan and
     * selectResponse.
     */
    val sessionState = CommandState()

    private val verificationDecoder = FrameParser7()
    private val springDecoder = FrameParser7()
    private val passiveDecoder = FrameParser7()

    override fun selectDefaultResponse(hexData: String?): ProtocolInfo? {
        return selectResponse(hexData = hexData, context = null)
    }

    override fun selectResponseInContext(hexData: String?, context: Context2): ProtocolInfo? {
        return selectResponse(hexData = hexData, context = context)
    }

    private fun selectResponse(hexData: String?, context: Context2?): ProtocolInfo? {
        // Without a context or a parsable channel, no address filtering happens and address-0
        // frames get DEFAULT_ADDRESS 1; with channel address 3 they become address 3.
        val spring = if (context != null) ControllerFrameCodec.parseChannel(context.channel) else null
        val expectedAddress = spring?.address ?: DEFAULT_ADDRESS
        val frames = springDecoder.extractFrames(hexData)
            .mapNotNull(ResponseParser::parsePollFrame)
            .map { frame ->
                if (frame.address == 0) frame.copy(address = expectedAddress) else frame
            }

        if (frames.isEmpty()) return null

        val filteredFrames: List<PollFrame> = if (spring != null) {
            // A finished frame for the requested address is answered from the stored session result.
            val completed = frames.any { it.address == spring.address && it.state == 0 }
            // With no stored result for that address and motor index, selection falls through to
            // the filtered frames.
            if (completed) {
                sessionState.takeCompletedResult(spring.address, spring.motorIndex)?.let {
                    return ResponseParser.buildPollReply(it, context)
                }
            }
            // For address 2 and motor 5, frames (2, state 1, motor 5) and (2, state 0, motor 4)
            // stay, while (2, state 1, motor 4) and any address-3 frame are dropped.
            frames.filter { it.address == spring.address && (it.state == 0 || it.motorIndex == spring.motorIndex) }
        } else {
            frames
        }

        // Prefers the last state-2 frame, else the last frame of any state; an empty filtered list
        // returns null.
        val selected = filteredFrames.lastOrNull { it.state == 2 } ?: filteredFrames.lastOrNull() ?: return null
        // While the session is not idle, a state-2 frame is reported as state 1.
        val finalFrame = if (selected.state == 2 && !sessionState.isCommandIdle) {
            selected.copy(state = 1)
        } else {
            selected
        }

        return ResponseParser.buildPollReply(finalFrame, context)
    }

    override fun passiveFrames(hexData: String?): List<String> {
        // During an active command the passive decoder is reset and no acks are produced.
        if (sessionState.isCommandActive) {
            passiveDecoder.reset()
            return emptyList()
        }

        return passiveDecoder.extractFrames(hexData)
            .mapNotNull { ResponseParser.parsePollFrame(it) }
            .filter { it.state == 2 }
            .mapNotNull { ControllerFrameCodec.encodeAck(if (it.address == 0) 1 else it.address) }
            .toList()
    }

    override fun encodeCommand(command: DeviceCommand): List<String> {
        return when (command) {
            DeviceCommand.ReadBoardStatus -> emptyList()
            // splitFrame turns a null encoding into an empty list, so a failed encoding sends
            // nothing.
            DeviceCommand.ReadChannelStatus -> splitFrame(ControllerFrameCodec.encodeRestart(1))
            is DeviceCommand.OpenChannel -> splitFrame(ControllerFrameCodec.encodeOpen(command.channel))

            is DeviceCommand.ReadSpring -> splitFrame(ControllerFrameCodec.encodeChannelStatus(command.channel))
            DeviceCommand.CloseAllChannels,
            is DeviceCommand.OpenSwitch,
            is DeviceCommand.OpenLock,
            is DeviceCommand.CloseLock,
            DeviceCommand.ResetBoard,
            is DeviceCommand.WriteChannelInventories,
            DeviceCommand.ReadLockStatus,
            DeviceCommand.ReadConfig,
            DeviceCommand.ReadInventory,
            is DeviceCommand.ReadTemps,
            is DeviceCommand.ReadTempAddress,
            is DeviceCommand.ReadHumidity,
            is DeviceCommand.ReadAdh815Config,
            is DeviceCommand.WriteAdh815Config,
            is DeviceCommand.WriteAdh815RunMode,
            is DeviceCommand.WriteAdh815Temp,
            is DeviceCommand.OpenAdh815MergedChannel,
            -> emptyList()
        }
    }

    override fun extraInfo(hexData: String?): ExtraInfo? {
        return null
    }

    override fun parseFrameInfo(hexData: String?): DeviceTemperature? = null

    override fun runModePlan(runModeByAddress: Map<Int, Int>): CommandPlan {
        // Zero run modes are skipped and the rest are sent in ascending address order, each
        // followed by a 50 ms delay. For example, {3:1, 1:0, 2:2} gives frames for addresses 2
        // then 3 as DIRECT_SEQUENCE.
        val active = runModeByAddress.filterValues { it != 0 }
        val frames = active.toSortedMap().entries.mapNotNull { (address, mode) ->
            ControllerFrameCodec.encodeMode(address = address, runMode = mode)
                ?.let { FrameToSend(it, delayAfterMs = CONFIG_FRAME_DELAY_MS) }
        }

        // One failed encoding, or no non-zero modes at all, gives an empty plan rather than a
        // partial one.
        return if (frames.size != active.size || frames.isEmpty()) {
            CommandPlan.empty()
        } else {
            CommandPlan(
                frames = frames,
                sendMode = if (frames.size == 1) TransmissionMode.DIRECT else TransmissionMode.DIRECT_SEQUENCE
            )
        }
    }

    private fun splitFrame(frame: String?): List<String> = listOfNotNull(frame)

    override fun commandPlan(command: DeviceCommand): CommandPlan {
        return if (command is DeviceCommand.OpenChannel) {
            // The poll decoder is reset only when no command is active, so a running command's
            // decoder state is kept.
            if (!sessionState.isCommandActive) {
                springDecoder.reset()
            }
            buildPlan(command.channel)
        } else {
            super.commandPlan(command)
        }
    }

    private fun buildPlan(channel: String): CommandPlan {
        // Any null from the codec, or a key outside apkKeyRange, yields an empty plan.
        val spring = ControllerFrameCodec.parseChannel(channel) ?: return CommandPlan.empty()
        val restart = ControllerFrameCodec.encodeStatus(spring.address) ?: return CommandPlan.empty()
        val purge = ControllerFrameCodec.encodeAck(spring.address) ?: return CommandPlan.empty()
        val unlockFrames = when (variant) {
            KeyVariant.ENCRYPTED -> {
                // The same key goes into both the key frame and the secure open frame.
                val key = keyProvider().takeIf { it in ControllerFrameCodec.apkKeyRange }
                    ?: return CommandPlan.empty()
                val keyFrame = ControllerFrameCodec.encodeKey(spring.address, key)
                    ?: return CommandPlan.empty()
                val openFrame = ControllerFrameCodec.encodeSecureOpen(channel, key)
                    ?: return CommandPlan.empty()
                listOf(
                    FrameToSend(keyFrame),
                    FrameToSend(openFrame)
                )
            }

            KeyVariant.PLAIN -> {
                val openFrame = ControllerFrameCodec.encodeOpen(channel)
                    ?: return CommandPlan.empty()
                listOf(FrameToSend(openFrame))
            }
        }

        // Frames go in the order status, ack, then the unlock frames. HANDSHAKE_THEN_COMMAND and
        // ACK are both settings that CommandRuntime.buildCommand rejects, so this plan needs
        // another runtime.
        return CommandPlan(
            frames = listOf(FrameToSend(restart), FrameToSend(purge)) + unlockFrames,
            sendMode = TransmissionMode.HANDSHAKE_THEN_COMMAND,
            responseMode = StreamAckType.ACK,
            timeoutMs = VEND_START_TIMEOUT_MS
        )
    }

    override fun parseOpenResult(hexData: String?): Int {
        return ResponseParser.parseOpenResult(hexData)
    }

    override fun defaultVerifyPlan(): SwitchVerifyPlan {
        // Holds one status frame for address 1, or no frames if that encoding fails.
        return SwitchVerifyPlan.of(listOfNotNull(ControllerFrameCodec.encodeStatus(DEFAULT_ADDRESS)))
    }

    override fun verifyPlan(): SwitchVerifyPlan = defaultVerifyPlan()

    override fun isStepVerified(step: Int, hexData: String?) = verifyStep(step, hexData)

    override fun extractAddress(hexData: String?):Int{
        return -1
    }

    override fun verifyStep(step: Int, hexData: String?): Boolean {
        // Only step 0 can pass, and only when some decoded frame's address matches 1 according to
        // isAddressMatch.
        if (step != 0) return false
        return verificationDecoder.extractFrames(hexData)
            .mapNotNull { ResponseParser.parsePollFrame(it) }
            .any { ResponseParser.isAddressMatch(it.address, DEFAULT_ADDRESS) }
    }

    override val  supportsPolling: Boolean get() = true

    private companion object {
        const val DEFAULT_ADDRESS = 1
        const val DEFAULT_BAUD_RATE = 9_600
        const val VEND_START_TIMEOUT_MS = 65_000L
        const val CONFIG_FRAME_DELAY_MS = 50L
    }
}
