/*
 * Adapts Adh815Codec to BoardProtocol by converting hex at both ends. Every parse and checksum
 * method passes its input through HexUtils.decodeHex before delegating. Every command and plan
 * builder runs the codec's output through HexUtils.encodeHex, with plans handled by
 * withEncodedPayloads.
 */
package unnamed

class ProtocolAdapter : BoardProtocol {
    private val classic = Adh815Codec()

    fun decodeHex(hexData: String?): String? = HexUtils.decodeHex(hexData)

    override fun encodeCommand(command: DeviceCommand): List<String> =
        classic.encodeCommand(command).map { HexUtils.encodeHex(it) }

    fun withEncodedPayloads(plan: CommandPlan): CommandPlan {
        // A plan without frames is returned unchanged; otherwise only each frame's hex is
        // re-encoded.
        if (!plan.hasFrames) return plan
        val newFrames = plan.frames.map { it.copy(hex = HexUtils.encodeHex(it.hex)) }
        return plan.copy(frames = newFrames)
    }

    override fun parseReply(hexData: String?): ReplyInfo? = classic.parseReply(decodeHex(hexData))

    override fun parseProtocolInfoInContext(hexData: String?, context: ParseContext): ProtocolInfo? =
        classic.parseProtocolInfoInContext(decodeHex(hexData), context)

    override fun getChecksum(hexData: String?): Int = classic.getChecksum(decodeHex(hexData))

    /**
     * Always -1 for any input, without delegating to the codec.
     */
    override fun frameLength(hexData: String?): Int = -1

    override fun buildEnableSequence(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        withEncodedPayloads(classic.buildEnableSequence(enabledByAddress))

    override fun buildConfigSequence(config: RequestSource): CommandPlan =
        withEncodedPayloads(classic.buildConfigSequence(config))

    override fun buildCommandSequence(command: DeviceCommand): CommandPlan =
        withEncodedPayloads(classic.buildCommandSequence(command))

    /**
     * Queries with a single ReadBoardStatus command, encoded the same way as encodeCommand.
     */
    override fun queryPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.single(encodeCommand(DeviceCommand.ReadBoardStatus))

    override fun parseState(hexData: String?): StateInfo? = classic.parseState(decodeHex(hexData))

    override fun parseProtocolInfo(hexData: String?): ProtocolInfo? =
        classic.parseProtocolInfo(decodeHex(hexData))

    override fun parseExtended(hexData: String?): ExtraInfo? =
        classic.parseExtended(decodeHex(hexData))

    /**
     * Only step 0 can match, and only when the data decodes and parses as extended info.
     */
    override fun isReplyFor(step: Int, hexData: String?): Boolean =
        step == 0 && parseExtended(hexData) != null
}
