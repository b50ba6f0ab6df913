/*
 * Maps each DeviceCommand to the command strings to send to the board, at most one per command,
 * using the address CommandEncoder.parseAddress returns for null when a command has none of its
 * own. Many commands map to an empty list, so callers get nothing to send for them. Every
 * response-parsing method hands its input straight to ResponseParser, and checkStep accepts only
 * steps 0 and 1.
 */
package unnamed

/** Board protocol that encodes commands for the default board address. */
internal class DeviceCommandProtocol : BoardProtocol {

    /**
     * Resolved once per instance and shared by every command that carries no address of its own.
     */
    private val defaultAddress = CommandEncoder.parseAddress(null)

    /**
     * Lets every branch return a list: a null encoding gives an empty list, a string gives a
     * one-element list.
     */
    private fun toCommandList(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()

    /**
     * The when has no else branch, so every DeviceCommand case must be listed here.
     */
    override fun buildCommands(command: DeviceCommand): List<String> {
        return when (command) {
            DeviceCommand.ReadBoardStatus -> toCommandList(CommandEncoder.buildInitCommand(defaultAddress))
            DeviceCommand.ReadChannelStatus -> emptyList()
            is DeviceCommand.OpenChannel -> toCommandList(
                CommandEncoder.buildLightCommand(command.channel, command.chType, command.lightType),
            )
            is DeviceCommand.ReadSpring -> toCommandList(CommandEncoder.buildChannelQuery(command.channel))
            DeviceCommand.CloseAllChannels -> emptyList()
            is DeviceCommand.OpenSwitch -> toCommandList(
                CommandEncoder.buildSwitchCommand(command.switchIndex, command.type, command.address),
            )
            is DeviceCommand.OpenLock -> emptyList()
            is DeviceCommand.CloseLock -> emptyList()
            DeviceCommand.ResetBoard -> toCommandList(CommandEncoder.buildLightOn(defaultAddress))
            DeviceCommand.ReadLockStatus -> toCommandList(CommandEncoder.buildConfigRequest(defaultAddress))
            DeviceCommand.ReadConfig -> toCommandList(CommandEncoder.buildLightOff(defaultAddress))
            DeviceCommand.ReadInventory -> toCommandList(CommandEncoder.buildStatusQuery(defaultAddress))
            is DeviceCommand.ReadTemps -> emptyList()
            is DeviceCommand.ReadTempAddress -> toCommandList(CommandEncoder.buildStatusQuery(command.address))
            is DeviceCommand.ReadHumidity -> emptyList()
            is DeviceCommand.ReadAdh815Config -> emptyList()
            is DeviceCommand.WriteAdh815Config -> emptyList()
            is DeviceCommand.WriteAdh815RunMode -> emptyList()
            is DeviceCommand.WriteAdh815Temp -> emptyList()
            is DeviceCommand.WriteChannelInventories -> emptyList()
            is DeviceCommand.OpenAdh815MergedChannel -> emptyList()
        }
    }

    override fun parseTemperature(hexData: String?): DeviceTemperature? =
        ResponseParser.parseTemperature(hexData)

    override fun parseCode(hexData: String?): Int = ResponseParser.parseCode(hexData)

    /**
     * The init command in this list is the same one ReadBoardStatus sends; the layer command
     * follows it.
     */
    override fun initCommands(): List<String> {
        return listOf(
            CommandEncoder.buildInitCommand(defaultAddress),
            CommandEncoder.buildLayerCommand(defaultAddress),
        )
    }

    override fun parseCount(hexData: String?): Int = ResponseParser.parseCount(hexData)

    override fun parseProtocolInfo(hexData: String?): ProtocolInfo? =
        ResponseParser.parseProtocolInfo(hexData)

    /**
     * Step 0 passes when the reply parses as ExtraInfo and step 1 when it parses as a frame; any
     * other step number fails.
     */
    override fun checkStep(step: Int, hexData: String?): Boolean = when (step) {
        0 -> parseExtra(hexData) != null
        1 -> ResponseParser.parseFrame(hexData) != null
        else -> false
    }

    override fun parseExtra(hexData: String?): ExtraInfo? = ResponseParser.parseExtra(hexData)
}
