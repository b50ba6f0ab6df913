/*
 * Implements BoardProtocol for a board driven through Sk808Codec: each DeviceCommand maps to at
 * most one wire frame, and response parsing is handed to ProtocolFrameParser and
 * Sk808ReportParser. Most frames go to a default address worked out once when the object is built.
 * Channel commands instead take their address from the first two hex characters of the channel
 * frame. Opening a channel gets its own multi-step plan, while config and enable plans are
 * delegated to a new DefaultBoardProtocol.
 */
package unnamed

class BoardProtocol3 : BoardProtocol {

    /**
     * Computed once from parseAddress(null); it is also the fallback whenever a channel frame
     * yields no usable address.
     */
    private val defaultAddress: Int = Sk808Codec.parseAddress(null)

    override fun buildCommandFrames(command: DeviceCommand): List<String> {
        // Commands this board does not handle return an empty list rather than failing;
        // OpenChannel also yields none when buildChannelAddress returns null.
        val frame = when (command) {
            is DeviceCommand.ReadChannelStatus -> Sk808Codec.buildQueryCommand(defaultAddress)
            is DeviceCommand.ReadBoardStatus -> Sk808Codec.buildResetCommand(defaultAddress)
            is DeviceCommand.OpenChannel -> return framesOrEmpty(Sk808Codec.buildChannelAddress(command.channel, command.boardCapacity))
            is DeviceCommand.ReadSpring -> Sk808Codec.buildStatusCommand(addressOfChannel(command.channel, command.boardCapacity))
            is DeviceCommand.ReadConfig -> Sk808Codec.buildEnableCommand(defaultAddress, false)
            is DeviceCommand.ResetBoard -> Sk808Codec.buildEnableCommand(defaultAddress, true)
            is DeviceCommand.ReadInventory -> Sk808Codec.buildVersionCommand(defaultAddress)
            is DeviceCommand.ReadTempAddress -> Sk808Codec.buildVersionCommand(command.address)
            is DeviceCommand.CloseAllChannels,
            is DeviceCommand.OpenSwitch,
            is DeviceCommand.OpenLock,
            is DeviceCommand.ReadLockStatus,
            is DeviceCommand.CloseLock,
            is DeviceCommand.ReadTemps,
            is DeviceCommand.ReadHumidity,
            is DeviceCommand.ReadAdh815Config,
            is DeviceCommand.WriteAdh815Config,
            is DeviceCommand.WriteAdh815RunMode,
            is DeviceCommand.WriteAdh815Temp,
            is DeviceCommand.WriteChannelInventories,
            is DeviceCommand.OpenAdh815MergedChannel -> return emptyList()
        }

        return singleFrame(frame)
    }

    override fun parseResponse(response: String?): DeviceTemperature? =
        ProtocolFrameParser.parseTemperature(response)

    override fun parseStatusWithContext(
        response: String?,
        context: ExchangeContext,
    ): ProtocolInfo? = ProtocolFrameParser.parseProtocolInfo(response)

    /**
     * Reports -1 for every response, including null.
     */
    override fun parseFaultCode(response: String?): Int = -1

    override fun parseConfigReport(response: String?): SensorReading? =
        Sk808ReportParser.parseSensorData(response)

    override fun parseLength(response: String?): Int = ProtocolFrameParser.parseLength(response)

    override fun parseStatusReport(response: String?): ProtocolInfo? =
        ProtocolFrameParser.parseProtocolInfo(response)

    /**
     * The default request is one query frame sent to the default address.
     */
    override fun getDefaultRequest(): SwitchVerifyPlan =
        SwitchVerifyPlan.fromFrames(listOf(Sk808Codec.buildQueryCommand(defaultAddress)))

    override fun buildConfigPlan(config: MachineConfig): CommandPlan = DefaultBoardProtocol().buildConfigPlan(config)

    /**
     * Only OpenChannel gets the multi-step plan; every other command uses the interface's default
     * plan.
     */
    override fun buildRequestFor(command: DeviceCommand): CommandPlan = when (command) {
        is DeviceCommand.OpenChannel -> buildOpenChannelPlan(
            channel = command.channel,
            runMode = command.runMode,
            boardCapacity = command.boardCapacity,
        )
        else -> super.buildRequestFor(command)
    }

    override fun buildRunModePlan(runModeByAddress: Map<Int, Int>): CommandPlan =
        buildSk808RunModePlan(runModeByAddress)

    override fun buildEnablePlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        DefaultBoardProtocol().buildEnablePlan(enabledByAddress)

    // Reset the board, optionally switch its run mode, then send the channel frame.
    fun buildOpenChannelPlan(channel: String, runMode: Int, boardCapacity: Int): CommandPlan {
        // If the channel cannot be encoded, the plan is empty, so no reset is sent either.
        val frame = Sk808Codec.buildChannelAddress(channel, boardCapacity) ?: return CommandPlan.empty()
        val address = parseAddress(frame)
        val steps = mutableListOf(
            CommandStep(Sk808Codec.buildResetCommand(address), delayMs = VEND_RESET_DELAY_MS),
            CommandStep(frame),
        )
        val runModeFrame = Sk808Codec.buildRunModeCommand(address, runMode)
        if (runModeFrame != null) {
            // Inserting at index 1 places the run-mode step between reset and channel, giving
            // reset, run mode, channel; if buildRunModeCommand returns null the plan stays reset
            // then channel.
            steps.add(1, CommandStep(runModeFrame, delayMs = VEND_RESET_DELAY_MS))
        }
        return CommandPlan(steps, ExecutionMode.DIRECT_SEQUENCE)
    }

    fun addressOfChannel(channel: String, capacity: Int): Int {
        val wire = Sk808Codec.buildChannelAddress(channel, capacity) ?: return defaultAddress
        return parseAddress(wire)
    }

    /**
     * Reads the first byte of the frame as hex, so a frame starting "1A" gives 26; an empty or
     * non-hex prefix falls back to defaultAddress.
     */
    fun parseAddress(frame: String): Int = frame.take(2).toIntOrNull(16) ?: defaultAddress

    fun framesOrEmpty(frame: String?): List<String> = frame?.let { listOf(it) } ?: emptyList()

    fun singleFrame(frame: String): List<String> = listOf(frame)

    companion object {
        // Delay attached to both the reset step and the optional run-mode step.
        private const val VEND_RESET_DELAY_MS = 500L
    }
}
