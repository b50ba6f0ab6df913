/*
 * Turns OpenChannel and ReadSpring commands into hex frames through VendFrameCodec and keeps the
 * shared sequence state those frames need. Two counters, one for vends and one for frames, roll
 * through 1..255. The channel, sequence and merged channel of the last vend are remembered so that
 * a later poll refers to that vend. buildVendCommand sets that state, buildPollCommand reads it,
 * and parseVendFrame overwrites it from an incoming frame; these builders are synchronized because
 * they share it. Status, report and state-code parsing are left returning null or -1.
 */
package unnamed

class VendFrameProcessor : BoardProtocol {
    private var vendSequence = 0
    private var frameSequence = 0
    private var lastVendSequence = 0
    private var lastVendChannel: String? = null
    private var lastMergedChannel = 0

    override fun toBoardCommandString(command: DeviceCommand): List<String> {
        val frame = when (command) {
            is DeviceCommand.OpenChannel -> buildVendCommand(command.channel)
            is DeviceCommand.ReadSpring -> buildPollCommand(command.channel)
            else -> return emptyList()
        }
        return splitCommand(frame)
    }

    override fun toCommandPlan(command: DeviceCommand): CommandPlan {
        return when (command) {
            is DeviceCommand.OpenChannel -> startVend(command.channel)
            is DeviceCommand.ReadSpring -> pollVend(command.channel)
            else -> super.toCommandPlan(command)
        }
    }

    fun startVend(channel: String): CommandPlan {
        val cmd = buildVendCommand(channel) ?: return CommandPlan.empty()
        // A vend is followed by polling until complete, in queued polling mode with an 8 second
        // limit.
        return CommandPlan.ofSingle(cmd).copy(
            streamAckType = StreamAckType.POLL_UNTIL_COMPLETE,
            terminalMode = TerminalMode.QUEUED_POLLING,
            terminalTimeoutMs = 8_000L
        )
    }

    fun pollVend(channel: String): CommandPlan {
        val cmd = buildPollCommand(channel) ?: return CommandPlan.empty()
        return CommandPlan.ofSingle(cmd)
    }

    @Synchronized
    fun buildVendCommand(channel: String): String? {
        val vendSeq = nextVendSequence()
        // The vend counter has already advanced when encoding fails, and the last-vend fields then
        // stay as they were.
        val frame = VendFrameCodec.encodeChannel(channel, vendSeq, nextFrameSequence()) ?: return null
        lastVendChannel = channel.trim()
        lastVendSequence = vendSeq
        // A new vend starts with no merged channel.
        lastMergedChannel = 0
        return frame
    }

    // Polls the last vend; the merged channel is only reused for the same channel
    @Synchronized
    fun buildPollCommand(channel: String): String? {
        val key = channel.trim()
        // The sequence stays 0 until a vend is built or parsed, so polling before that returns
        // null and an empty plan.
        val vendSeq = lastVendSequence.takeIf { it in VALID_SEQUENCE }
        if (vendSeq == null) return null
        val base = if (lastVendChannel == key) lastMergedChannel else 0
        return VendFrameCodec.encodeChannelFrame(key, vendSeq, nextFrameSequence(), base)
    }

    // Takes over the sequence state from an incoming vend frame and builds the matching reply
    @Synchronized
    fun parseVendFrame(vendFrame: String?): String? {
        val fields = VendFrameCodec.parseHex(vendFrame) ?: return null
        if (!VendFrameCodec.isValidFrame(vendFrame) || fields[2] != VEND_COMMAND) return null
        // The incoming frame sequence is adopted only while this counter is still 0. For example,
        // a fresh processor that sees 10 replies with frame sequence 11.
        if (frameSequence !in VALID_SEQUENCE) {
            frameSequence = sequenceOrDefault(fields[1])
        }
        lastVendChannel = fields[3].toString()
        // A sequence outside 1..255 becomes 1. The merged channel is clamped to 0..255, so 300
        // becomes 255.
        lastVendSequence = sequenceOrDefault(fields[4])
        lastMergedChannel = clampByte(fields[7])
        return VendFrameCodec.encodeChannelFrame(
            channel = fields[3].toString(),
            reportSequence = lastVendSequence,
            frameSequence = nextFrameSequence(),
            mergedChannel = lastMergedChannel
        )
    }

    @Synchronized
    fun buildPingFrame(): String = VendFrameCodec.buildDefaultFrame(nextFrameSequence())

    fun nextVendSequence(): Int {
        // Wraps after 255: 254 gives 255, 255 gives 1, and the initial 0 gives 1.
        vendSequence = vendSequence % MAX_SEQUENCE + 1
        return vendSequence
    }

    fun nextFrameSequence(): Int {
        frameSequence = frameSequence % MAX_SEQUENCE + 1
        return frameSequence
    }

    fun sequenceOrDefault(value: Int): Int = if (value in VALID_SEQUENCE) value else 1

    fun clampByte(value: Int): Int = value.coerceIn(0, 255)

    fun splitCommand(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()

    override fun parseStatus(hexData: String?): FrameStatus? = null

    override fun extractStateCode(hexData: String?): Int = -1

    override fun buildSwitchPlan(): SwitchVerifyPlan {
        val frame = buildPingFrame()
        return SwitchVerifyPlan.weakPlan(listOf(frame))
    }

    override fun extractResultStep(hexData: String?): Int = parseResult(hexData)?.step ?: -1

    override fun parseResult(hexData: String?): FrameResult? = BoardFrameParser.parseResult(hexData)

    /**
     * Only step 0 can match, and only with an ack frame.
     */
    override fun matchesStep(step: Int, hexData: String?): Boolean =
        step == 0 && BoardFrameParser.isAckFrame(hexData)

    override fun parseReport(hexData: String?): FrameReport? = null

    private companion object {
        const val MAX_SEQUENCE = 0xFF
        const val VEND_COMMAND = 6
        val VALID_SEQUENCE = 1..MAX_SEQUENCE
    }
}
