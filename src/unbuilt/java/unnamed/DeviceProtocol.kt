/*
 * Implements BoardProtocol by handing response parsing to HexCodec and frame building to
 * ChannelCodec. A command becomes either a raw hex list, through buildCommands, or a CommandPlan,
 * through buildMessage. The plan also sets the transmission mode, the acknowledgement type and the
 * target ScreenKind. Channel frames get a ship-check flag that is true when the constructor flag
 * is set or when the command's TcnConfig turns it on.
 */
package unnamed

class DeviceProtocol(private val shipCheck: Boolean = false) : BoardProtocol {

    /**
     * Only step 0 can count as complete; any other step returns false whatever the data.
     */
    override fun isCompletedStep(step: Int, hexData: String?): Boolean {
        return step == 0 && HexCodec.isStepDone(hexData)
    }

    override fun decodeResponse(hexData: String?) = HexCodec.decodeTemperature(hexData)

    override fun parseFrame(hexData: String?, context: Context2) = HexCodec.parseProtocol(hexData)

    override fun parseProtocolInfo(hexData: String?) = HexCodec.parseProtocol(hexData)

    /**
     * Returns -1 when the frame cannot be parsed into protocol info.
     */
    override fun readStateCode(hexData: String?): Int = parseProtocolInfo(hexData)?.protocolStateCode ?: -1

    override fun createEmptyBatch() = SwitchVerifyPlan.empty()

    override fun buildCommands(command: DeviceCommand): List<String> {
        val hex = when (command) {
            is DeviceCommand.OpenChannel -> ChannelCodec.buildChannelFrame(command.channel, shipCheck(command.tcnConfig))
            is DeviceCommand.ReadSpring -> ChannelCodec.buildSecondaryFrame(command.channel, shipCheck(command.tcnConfig))
            // Both read commands send only the reset frame, and that frame uses the constructor
            // flag alone.
            DeviceCommand.ReadInventory,
            is DeviceCommand.ReadTempAddress -> return singleCommand(ChannelCodec.buildResetFrame(shipCheck))
            is DeviceCommand.ReadHumidity -> return emptyList()
            else -> return emptyList()
        }
        // If ChannelCodec returns a null frame, the result is an empty list rather than a list
        // holding null.
        return toCommandList(hex)
    }

    override fun buildMessage(command: DeviceCommand): CommandPlan {
        return when (command) {
            is DeviceCommand.OpenChannel -> channelPolling(command.channel, shipCheck(command.tcnConfig))

            is DeviceCommand.ReadSpring -> channelNotify(command.channel, shipCheck(command.tcnConfig))

            // The inventory read names no target channel, whereas the temperature-address read
            // below maps its address to a screen.
            DeviceCommand.ReadInventory -> CommandPlan.ofCommand(ChannelCodec.buildResetFrame(shipCheck))
                .copy(sendMode = TransmissionMode.PORT_SELECTED)

            is DeviceCommand.ReadTempAddress -> CommandPlan(
                listOf(
                    FrameToSend(
                        hex = ChannelCodec.buildResetFrame(shipCheck),
                        channel = boardChannel(command.address)
                    )
                ),
                TransmissionMode.PORT_SELECTED
            )

            is DeviceCommand.ReadHumidity -> super.buildMessage(command)
            else -> super.buildMessage(command)
        }
    }

    override fun createReadRequests(maxAddress: Int): CommandPlan {
        val hex = ChannelCodec.buildResetFrame(shipCheck)
        // Addresses are clamped to 1..3. For example, maxAddress 0 gives one request for address
        // 1, and maxAddress 5 gives requests for addresses 1, 2 and 3. Every request reuses the
        // same reset frame with a 200 ms delay.
        val requests = (1..maxAddress.coerceIn(1, 3)).map { address ->
            FrameToSend(
                hex = hex,
                channel = boardChannel(address),
                delayMs = 200L
            )
        }
        // Only maxAddress exactly 1 selects DIRECT. Any other value selects DIRECT_SEQUENCE,
        // including 0, which still yields one request.
        return CommandPlan(requests, if (maxAddress == 1) TransmissionMode.DIRECT else TransmissionMode.DIRECT_SEQUENCE)
    }

    override fun parseExtra(hexData: String?): ExtraInfo? = null

    override fun createBatch(): SwitchVerifyPlan = SwitchVerifyPlan.ofSteps(listOf(ChannelCodec.buildResetFrame(shipCheck)))

    override fun statusCode(hexData: String?) = -1

    /**
     * Addresses 2 and 3 map to the secondary and tertiary screens; 1 and any other number map to
     * MAIN.
     */
    private fun boardChannel(address: Int): ScreenKind = when (address) {
        2 -> ScreenKind.SECONDARY
        3 -> ScreenKind.TERTIARY
        else -> ScreenKind.MAIN
    }

    /**
     * Uses the same mapping as boardChannel, applied to the number that ChannelCodec extracts from
     * the channel string.
     */
    private fun parseChannel(channel: String?): ScreenKind {
        return when (ChannelCodec.parseChannel(channel)) {
            2 -> ScreenKind.SECONDARY
            3 -> ScreenKind.TERTIARY
            else -> ScreenKind.MAIN
        }
    }

    /**
     * Returns an empty plan when no frame can be built. Otherwise it returns one PORT_SELECTED
     * frame acknowledged by STREAM_STATE.
     */
    fun channelNotify(channel: String?, shipCheck: Boolean): CommandPlan {
        val hex = ChannelCodec.buildSecondaryFrame(channel, shipCheck) ?: return CommandPlan.empty()
        return CommandPlan(
            listOf(FrameToSend(hex = hex, channel = parseChannel(channel))),
            TransmissionMode.PORT_SELECTED,
            StreamAckType.STREAM_STATE
        )
    }

    /**
     * Same shape as channelNotify, but with the channel frame, QUEUED_POLLING mode and
     * POLL_UNTIL_COMPLETE acknowledgement.
     */
    fun channelPolling(channel: String?, shipCheck: Boolean): CommandPlan {
        val hex = ChannelCodec.buildChannelFrame(channel, shipCheck) ?: return CommandPlan.empty()
        return CommandPlan(
            listOf(FrameToSend(hex = hex, channel = parseChannel(channel))),
            TransmissionMode.QUEUED_POLLING,
            StreamAckType.POLL_UNTIL_COMPLETE
        )
    }

    /**
     * The constructor flag is ORed in, so one command's config can turn ship check on but never
     * off.
     */
    private fun shipCheck(config: TcnConfig?) = this.shipCheck || TcnConfig.forConfig(config).isShipCheck

    fun toCommandList(command: String?): List<String> = if (command != null) listOf(command) else emptyList()

    fun singleCommand(command: String): List<String> = listOf(command)
}
