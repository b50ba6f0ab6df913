/*
 * Turns device commands and JSON actions into hex frames, each tagged with the board that should
 * receive it, and reads status and text replies back from hex data. Only channels 1..200 are
 * accepted, and those above 100 go to the secondary board. ServerBusinessCrc supplies the frame
 * bytes, while FrameCodec2 splits and parses replies. sessionState supplies the session and
 * status-description frames, and each of those frames carries the current minute of the day.
 */
package unnamed

import com.google.gson.JsonObject

class UnionCreatorDriver(
    val sessionState: BoardStatusRegistry = BoardStatusRegistry()
) : BoardProtocol {
    companion object {
        const val DRIVER_ID = "union_creator"
        const val ACTION_READ_VERSION = "READ_VERSION"
        const val ACTION_ROLLBACK = "ROLLBACK"
        const val VEND_TIMEOUT_MS = 60_000L

        /**
         * This is the shared bound for every channel check in this class; a value outside it
         * yields an empty plan or an empty frame list, never an exception.
         */
        val CHANNEL_RANGE = IntRange(1, 200)
    }

    // Only the first status frame counts, and only if it is online, busy or faulted.
    private fun parseStatus(hexData: String?): ProtocolInfo? =
        FrameCodec2.hexToFrames(hexData)
            .mapNotNull { FrameCodec2.parseStatus(it) }
            .firstOrNull()
            ?.takeIf { it.online || it.busy || it.fault }
            ?.let {
                // A fault-only status still yields a result, but with code left null; stateCode
                // always takes the channel, and channelNo is dropped when count is zero or
                // negative.
                ProtocolInfo().apply {
                    stateCode = it.channel
                    code = it.channel.takeIf { _ -> it.online || it.busy }
                    channelNo = it.count.takeIf { c -> c > 0 }
                }
            }

    private fun boardFor(channel: Int): ScreenKind =
        if (channelToBoard(channel) == 1) ScreenKind.MAIN else ScreenKind.SECONDARY

    /**
     * Only OpenChannel and ReadSpring get custom plans; every other command falls back to the
     * interface's default planning.
     */
    override fun planCommand(command: DeviceCommand): CommandPlan =
        when (command) {
            is DeviceCommand.OpenChannel -> buildQueuedReply(command.channel)
            is DeviceCommand.ReadSpring -> buildDirectReply(command.channel)
            else -> super.planCommand(command)
        }

    /**
     * Each call builds a fresh session frame from sessionState and the current minute, followed by
     * a version query.
     */
    override fun buildStatusRequest(): SwitchVerifyPlan =
        SwitchVerifyPlan.ofFrames(
            listOf(
                ServerBusinessCrc.sessionFrame(sessionState.currentState(), currentMinuteOfDay()),
                ServerBusinessCrc.versionQuery()
            )
        )

    override fun getStatusRequest(): SwitchVerifyPlan = buildStatusRequest()

    /**
     * Emits the same frames as planCommand, but as bare hex strings without board, mode or
     * timeout; an unparsable or out-of-range channel gives an empty list.
     */
    override fun commandToFrames(command: DeviceCommand): List<String> {
        return when (command) {
            is DeviceCommand.OpenChannel ->
                command.channel.toIntOrNull()
                    ?.takeIf { it in CHANNEL_RANGE }
                    ?.let { ServerBusinessCrc.statusRequest(it) }
                    ?.let { listOf(it) }
                    ?: emptyList()

            is DeviceCommand.ReadSpring ->
                command.channel.toIntOrNull()
                    ?.takeIf { it in CHANNEL_RANGE }
                    ?.let { channel ->
                        listOf(
                            sessionState.describeStatus(
                                channelToBoard(channel),
                                currentMinuteOfDay()
                            )
                        )
                    }
                    ?: emptyList()

            // Unlike buildStatusRequest, this sends only the version query, with no session frame.
            DeviceCommand.ReadBoardStatus ->
                listOf(ServerBusinessCrc.versionQuery())

            else -> emptyList()
        }
    }

    /**
     * Replies are decoded only through decodeStatus and decodeText; this generic path returns null
     * for any input.
     */
    override fun decodeResponse(hexData: String?, context: DecodeContext): ProtocolInfo? = null

    override fun handleAction(action: JsonObject): CommandPlan =
        when (action.get("action")?.asString) {
            // A missing or out-of-range channel gives an empty plan; otherwise copy keeps the rest
            // of the single-frame plan and swaps in a frame tagged with the channel's board, so
            // channel 150 goes to SECONDARY.
            ACTION_ROLLBACK ->
                action.get("channel")
                    ?.asInt
                    ?.takeIf { it in CHANNEL_RANGE }
                    ?.let { channel ->
                        CommandPlan.ofSingle(ServerBusinessCrc.packetHex(channel)).copy(
                            frames = listOf(FrameToSend(ServerBusinessCrc.packetHex(channel), boardFor(channel)))
                        )
                    }
                    ?: CommandPlan.empty()

            ACTION_READ_VERSION ->
                action.get("boardIndex")
                    ?.asInt
                    ?.let {
                        // Only boardIndex 1 selects MAIN; any other integer, such as 0 or 3,
                        // selects SECONDARY.
                        val board = if (it == 1) ScreenKind.MAIN else ScreenKind.SECONDARY
                        CommandPlan.ofSingle(ServerBusinessCrc.versionQuery()).copy(
                            frames = listOf(FrameToSend(ServerBusinessCrc.versionQuery(), board))
                        )
                    }
                    ?: CommandPlan.empty()

            else -> CommandPlan.empty()
        }

    override fun frameLength(hexData: String?): Int = -1

    override fun frameOffset(hexData: String?): Int = -1

    // Step 0 expects a status frame, step 1 a text frame.
    override fun isValidFrameForStep(step: Int, hexData: String?): Boolean =
        FrameCodec2.hexToFrames(hexData).any {
            // Only the frame type is checked: one matching frame anywhere in the data is enough,
            // and steps other than 0 and 1 never pass.
            when (step) {
                0 -> FrameCodec2.parseStatus(it) != null
                1 -> FrameCodec2.decodeAscii(it) != null
                else -> false
            }
        }

    override fun isValidFrame(hexData: String?): Boolean =
        FrameCodec2.hexToFrames(hexData).any {
            FrameCodec2.parseStatus(it) != null ||
                    FrameCodec2.decodeAscii(it) != null
        }

    override fun decodeStatus(hexData: String?): ProtocolInfo? = parseStatus(hexData)

    override fun decodeTemperature(hexData: String?): DeviceTemperature? = null

    /**
     * The first frame that decodes as ASCII is used and any later text frames are ignored; with no
     * text frame the result is null.
     */
    override fun decodeText(hexData: String?): ExtraInfo? =
        FrameCodec2.hexToFrames(hexData)
            .asSequence()
            .mapNotNull { FrameCodec2.decodeAscii(it) }
            .firstOrNull()
            ?.let { ExtraInfo().apply { text = it } }

    // Channels up to 100 belong to board 1, the rest to board 2.
    private fun channelToBoard(channel: Int): Int = if (channel <= 100) 1 else 2

    /**
     * This counts minutes since local midnight in the default time zone, so 14:30 gives 14 * 60 +
     * 30 = 870.
     */
    private fun currentMinuteOfDay(): Int {
        val calendar = java.util.Calendar.getInstance()

        return calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
                calendar.get(java.util.Calendar.MINUTE)
    }

    /**
     * This plans OpenChannel as one status request to the channel's board, sent with queued
     * polling and waited on for up to 60 seconds.
     */
    private fun buildQueuedReply(channelText: String): CommandPlan {
        val channel = channelText.toIntOrNull()
            ?.takeIf { it in CHANNEL_RANGE }
            ?: return CommandPlan.empty()

        val frame = ServerBusinessCrc.statusRequest(channel)

        return CommandPlan(
            frames = listOf(FrameToSend(frame, boardFor(channel))),
            mode = TransmissionMode.QUEUED_POLLING,
            ackType = StreamAckType.STREAM_STATE,
            timeoutMs = VEND_TIMEOUT_MS
        )
    }

    /**
     * This plans ReadSpring with a frame built from the board and the current minute, not the
     * channel, so channels 5 and 50 give the same frame within one minute and session state. The
     * frame is sent directly and expects no acknowledgement.
     */
    private fun buildDirectReply(channelText: String): CommandPlan {
        val channel = channelText.toIntOrNull()
            ?.takeIf { it in CHANNEL_RANGE }
            ?: return CommandPlan.empty()

        val boardIndex = channelToBoard(channel)

        val frame = sessionState.describeStatus(
            boardIndex = boardIndex,
            currentTime = currentMinuteOfDay()
        )

        return CommandPlan(
            frames = listOf(
                FrameToSend(
                    hex = frame,
                    board = if (boardIndex == 1)
                        ScreenKind.MAIN
                    else
                        ScreenKind.SECONDARY
                )
            ),
            mode = TransmissionMode.DIRECT,
            ackType = StreamAckType.NONE
        )
    }
}
