/*
 * Builds outgoing command frames and decodes incoming hex data for one protocol variant,
 * implementing BoardProtocol. Each kind of incoming data goes through its own FrameParser2, and
 * the frames it yields are interpreted by the shared FrameDecoder2. Passive frames are turned into
 * reply commands unless the CommandGate session reports an active command, in which case the
 * passive parser is cleared instead. Command plans wrap frames from VmcCommands with queued
 * polling, poll-until-complete responses and a timeout chosen per command.
 */
package unnamed

import com.google.gson.JsonObject

internal open class ProtocolHandler(
    protected val variant: FujiProtocol
) : BoardProtocol {

    protected val commandBuilder = VmcCommands(variant)

    protected val parser = FrameDecoder2(variant)

    val session = CommandGate()

    /**
     * passiveFrames clears its parser, so parsers keep state between calls; one instance per
     * purpose keeps those states apart.
     */
    private val connectionDecoder = FrameParser2()

    private val springDecoder = FrameParser2()

    private val versionDecoder = FrameParser2()

    private val temperatureDecoder = FrameParser2()

    private val passiveDecoder = FrameParser2()

    /**
     * True only if some parsed frame has a code in the variant's known codes; input that yields no
     * frames gives false.
     */
    override fun hasKnownCode(hexData: String?): Boolean =
        connectionDecoder.parseFrames(hexData).any { it.code() in variant.knownCodes }

    override fun supportsPassive(): Boolean = true

    override fun passiveFrames(hexData: String?): List<String> {
        // While a command is in flight, passive frames are dropped and the parser state is
        // discarded, so none of them gets a reply.
        if (session.commandActive) {
            passiveDecoder.clear()
            return emptyList()
        }
        return passiveDecoder.parseFrames(hexData).mapNotNull(::frameToCommand)
    }

    override fun getPassivePlan(): SwitchVerifyPlan = SwitchVerifyPlan.empty()

    /**
     * Maps an unsolicited frame to a reply command, or to null when no reply is due; acks and naks
     * are never answered.
     */
    fun frameToCommand(frame: ParsedFrame): String? {
        return when (frame.code()) {
            variant.ack, variant.nak -> null
            // Polls and report codes are answered with a software-version query; any code not
            // matched above gets getVmcVersion.
            variant.poll -> commandBuilder.getSoftwareVersion(frame.address)

            // Text that is not an integer, or any value other than 1, gives no reply.
            variant.updateRequest -> frame.text.toIntOrNull()?.let {
                if (it == 1) commandBuilder.getSystemStatus(frame.address) else null
            }

            in variant.reportCodes -> commandBuilder.getSoftwareVersion(frame.address)

            else -> commandBuilder.getVmcVersion(frame.address)
        }
    }

    /**
     * Codes are not parsed from raw data here: -1 is returned for every input.
     */
    override fun parseCode(hexData: String?): Int = -1

    /**
     * This and the two parsers below return the first frame that decodes, or null when none does.
     */
    override fun parseExtraInfo(hexData: String?): ExtraInfo? =
        versionDecoder.parseFrames(hexData)
            .firstNotNullOfOrNull { frame -> parser.decodeText(frame.hexData) }

    override fun parseProtocolInfo(hexData: String?): ProtocolInfo? =
        springDecoder.parseFrames(hexData)
            .firstNotNullOfOrNull { frame -> parser.decodeStatus(frame.hexData) }

    /**
     * Gives -1 when no status frame can be decoded.
     */
    override fun parseProtocolCode(hexData: String?): Int =
        parseProtocolInfo(hexData)?.protocolCode ?: -1

    override fun parseTemperature(hexData: String?): DeviceTemperature? =
        temperatureDecoder.parseFrames(hexData)
            .firstNotNullOfOrNull { frame -> parser.decodeTime(frame.hexData) }

    override fun getVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.empty()

    override fun planForAction(action: JsonObject): CommandPlan {
        // Only the diagnostics action yields frames; any other or missing action gives an empty
        // plan.
        if (action.get("action")?.asString != ACTION_READ_DIAGNOSTICS) {
            return CommandPlan.empty()
        }
        val diagnosticFrames = listOfNotNull(
            commandBuilder.queryInventory(1),
            commandBuilder.queryInventory(3),
            commandBuilder.queryInventory(6),
            commandBuilder.queryBoard(5),
            commandBuilder.queryBoard(6)
        )
        // If any of the five queries builds no frame, the whole plan is dropped rather than sent
        // in part.
        return if (diagnosticFrames.size != DIAGNOSTIC_FRAME_COUNT) {
            CommandPlan.empty()
        } else {
            CommandPlan.ofFrames(diagnosticFrames).copy(
                sendMode = TransmissionMode.QUEUED_POLLING,
                responseMode = StreamAckType.POLL_UNTIL_COMPLETE,
                timeoutMs = DIAGNOSTIC_TIMEOUT_MS
            )
        }
    }

    override fun planFor(command: DeviceCommand): CommandPlan =
        when (command) {
            // Board status and inventory reuse toFrames, so their query arguments live there; a
            // missing frame becomes an empty plan.
            DeviceCommand.ReadBoardStatus,
            DeviceCommand.ReadInventory -> toFrames(command)
                .firstOrNull()
                .let { buildPollQuery(it, QUERY_TIMEOUT_MS) }

            is DeviceCommand.OpenChannel -> buildPollQuery(
                commandBuilder.openChannel(command.channel),
                VEND_TIMEOUT_MS
            )

            is DeviceCommand.ReadSpring -> buildPollQuery(
                commandBuilder.readSpring(command.channel),
                QUERY_TIMEOUT_MS
            )

            else -> super.planFor(command)
        }

    /**
     * One frame for each supported command, and an empty list for any other.
     */
    override fun toFrames(command: DeviceCommand): List<String> =
        parseFrameLines(
            when (command) {
                DeviceCommand.ReadInventory -> commandBuilder.queryInventory(5)
                DeviceCommand.ReadBoardStatus -> commandBuilder.queryBoard(10)
                is DeviceCommand.OpenChannel -> commandBuilder.openChannel(command.channel)
                is DeviceCommand.ReadSpring -> commandBuilder.readSpring(command.channel)
                else -> null
            }
        )

    private fun parseFrameLines(frame: String?): List<String> =
        frame?.let { listOf(it) } ?: emptyList()

    /**
     * A null frame means the command built nothing; otherwise the plan uses the same polling
     * settings as diagnostics.
     */
    private fun buildPollQuery(frame: String?, timeoutMs: Long): CommandPlan {
        if (frame == null) {
            return CommandPlan.empty()
        }
        return CommandPlan.ofSingle(frame).copy(
            sendMode = TransmissionMode.QUEUED_POLLING,
            responseMode = StreamAckType.POLL_UNTIL_COMPLETE,
            timeoutMs = timeoutMs
        )
    }

    companion object {
        const val ACTION_READ_DIAGNOSTICS = "FUJI_READ_DIAGNOSTICS"
        const val CONNECT_PASSIVE_DETECTION_MS = 10_000L
        const val QUERY_TIMEOUT_MS = 2_000L
        /**
         * Opening a channel waits 30 seconds, while status and spring queries wait 2 seconds.
         */
        const val VEND_TIMEOUT_MS = 30_000L
        const val VEND_TIMEOUT_SECONDS = 30
        const val DIAGNOSTIC_TIMEOUT_MS = 10_000L
        /**
         * Must equal the number of queries listed in planForAction, or that plan is always empty.
         */
        private const val DIAGNOSTIC_FRAME_COUNT = 5
    }
}
