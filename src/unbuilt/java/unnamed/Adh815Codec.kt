/*
 * Translates device commands into ADH-815 hex frames and passes reply parsing to Adh815Parser.
 * encodeCommand gives at most one frame per command. The build*Sequence methods wrap several
 * frames in a CommandPlan sent as a direct sequence. Board addresses come from ProtocolFrames;
 * when a channel cannot be resolved, the board default is used instead. The two list helpers turn
 * a possibly null frame into a list, so commands the board ignores or cannot encode produce empty
 * output rather than an error.
 */
package unnamed

class Adh815Codec : BoardProtocol {

    /** ADH-815 默认板地址。 */
    private val defaultAddress = ProtocolFrames.defaultAddressOf(null)

    /**
     * The polling plan holds a single board-status frame aimed at the default address.
     */
    override val queryCommands: SwitchVerifyPlan
        get() = SwitchVerifyPlan.of(
            listOf(ProtocolFrames.boardStatusFrame(defaultAddress)),
        )

    /**
     * Each branch yields zero or one frame. Branches ending in toFrameListOrEmpty call builders
     * that can return null, and in that case the result is an empty list.
     */
    override fun encodeCommand(command: DeviceCommand): List<String> {
        return when (command) {
            DeviceCommand.ReadBoardStatus -> ProtocolFrames
                .boardStatusFrame(defaultAddress)
                .toFrameList()
            DeviceCommand.ReadInventory -> ProtocolFrames.statusFrame(defaultAddress).toFrameList()
            is DeviceCommand.ReadTempAddress -> ProtocolFrames.statusFrame(command.address).toFrameList()
            DeviceCommand.ReadChannelStatus -> ProtocolFrames
                .channelStatusFrame(defaultAddress)
                .toFrameList()
            is DeviceCommand.OpenChannel -> ProtocolFrames
                .addressFrameOf(command.channel, command.boardCapacity)
                .toFrameListOrEmpty()
            is DeviceCommand.ReadSpring -> ProtocolFrames
                .readFrame(addressOf(command.channel, command.boardCapacity))
                .toFrameList()
            // Channel-close, switch and lock commands, plus inventory writes, produce no frames
            // for this board.
            DeviceCommand.CloseAllChannels,
            is DeviceCommand.OpenSwitch,
            is DeviceCommand.OpenLock,
            is DeviceCommand.CloseLock,
            -> emptyList()
            is DeviceCommand.WriteChannelInventories -> emptyList()
            // Reset and config read both send a power frame to the default address; the flag is
            // true for reset and false for config read.
            DeviceCommand.ResetBoard -> ProtocolFrames
                .powerFrame(defaultAddress, true)
                .toFrameList()
            DeviceCommand.ReadConfig -> ProtocolFrames
                .powerFrame(defaultAddress, false)
                .toFrameList()
            is DeviceCommand.ReadTemps -> emptyList()
            DeviceCommand.ReadHumidity -> emptyList()
            is DeviceCommand.ReadLockStatus -> emptyList()
            is DeviceCommand.ReadAdh815Config -> ProtocolFrames
                .configFrame(command.address)
                .toFrameList()
            is DeviceCommand.WriteAdh815Config -> ProtocolFrames
                .settingFrame(command.address, command.item, command.value)
                .toFrameListOrEmpty()
            is DeviceCommand.WriteAdh815RunMode -> ProtocolFrames
                .runModeFrame(command.address, command.modeHex)
                .toFrameListOrEmpty()
            is DeviceCommand.WriteAdh815Temp -> ProtocolFrames
                .tempWriteFrame(command.address, command.type, command.value)
                .toFrameListOrEmpty()
            is DeviceCommand.OpenAdh815MergedChannel -> ProtocolFrames
                .mergedChannelFrame(
                    command.channel,
                    command.peerChannel,
                    command.boardCapacity,
                )
                .toFrameListOrEmpty()
        }
    }

    override fun getChecksum(hexData: String?): Int {
        return Adh815Parser.checksum(hexData)
    }

    /**
     * Returns -1 for every input, so this codec reports no computed frame length.
     */
    override fun frameLength(hexData: String?): Int = -1

    override fun parseHeader(hexData: String?): CommandHeader? {
        return Adh815Parser.parseHeader(hexData)
    }

    override fun getData(hexData: String?): ExtraInfo? {
        return Adh815Parser.parseExtra(hexData)
    }

    /**
     * The context argument is not used, so this returns the same result as getDataInfo for the
     * same hex.
     */
    override fun getProtocolInfo(hexData: String?, context: ProtocolContext): ProtocolInfo? {
        return Adh815Parser.parseProtocolInfo(hexData)
    }

    override fun getDataInfo(hexData: String?): ProtocolInfo? {
        return Adh815Parser.parseProtocolInfo(hexData)
    }

    override fun getTemperature(hexData: String?): DeviceTemperature? {
        return Adh815Parser.parseTemperature(hexData)
    }

    /**
     * Keeps only addresses 1 to 3 and sorts them ascending; each becomes a power frame followed by
     * a 200 ms pause. For example, {5: true, 2: false, 1: true} gives frames for address 1 (on)
     * then address 2 (off), and 5 is dropped. If nothing remains, the plan is empty.
     */
    override fun buildEnableSequence(enableMap: Map<Int, Boolean>): CommandPlan {
        val commands = enableMap
            .filterKeys { address -> address in 1..3 }
            .toSortedMap()
            .map { (address, enable) ->
                ProtocolFrames.powerFrame(address, enable)
            }
        return if (commands.isEmpty()) {
            CommandPlan.empty()
        } else {
            CommandPlan(
                commands.map { frame -> FrameToSend(frame, delayAfter = CONFIG_FRAME_DELAY_MS) },
                SendMode.DIRECT_SEQUENCE,
            )
        }
    }

    /**
     * Takes up to three setting groups and writes one temperature frame per group; groups whose
     * frame builder returns null are skipped.
     */
    override fun buildConfigSequence(settings: BoardSettingsPayload): CommandPlan {
        val tempSettings = settings
            .setting(ADH815_MAX_CONFIG_GROUPS)
            .entries
        val commands = mutableListOf<String>()
        tempSettings.forEach { groupItem ->
            val type = if (!groupItem.enable) {
                ADH815_TEMP_TYPE_NORMAL
            } else if (groupItem.type == ADH815_TEMP_TYPE_NORMAL + ADH815_TEMP_TYPE_HEAT) {
                ADH815_TEMP_TYPE_HEAT
            } else {
                ADH815_TEMP_TYPE_COOL
            }
            // The set point is clamped to -20..80 before encoding, so 95 is sent as 80 and -30 as
            // -20.
            ProtocolFrames
                .tempWriteFrame(
                    address = groupItem.sensor,
                    type = type,
                    value = groupItem.temp.coerceIn(ADH815_TEMP_RANGE),
                )
                ?.let(commands::add)
        }
        return if (commands.isEmpty()) {
            CommandPlan.empty()
        } else {
            CommandPlan(
                commands.map { frame -> FrameToSend(frame, delayAfter = CONFIG_FRAME_DELAY_MS) },
                SendMode.DIRECT_SEQUENCE,
            )
        }
    }

    /**
     * Only OpenChannel gets a custom plan here; every other command falls through to the
     * BoardProtocol default.
     */
    override fun buildCommandSequence(command: DeviceCommand): CommandPlan {
        return when (command) {
            is DeviceCommand.OpenChannel -> buildSequence(
                channel = command.channel,
                boardCapacity = command.boardCapacity,
                config = command.adh815Config,
            )
            else -> super.buildCommandSequence(command)
        }
    }

    /**
     * Builds a two-frame plan: first the run-mode setting, then the channel's address frame. If
     * either frame cannot be built, the whole plan is empty, so a partial sequence is never sent.
     */
    fun buildSequence(
        channel: String,
        boardCapacity: Int,
        config: MachineSettings,
    ): CommandPlan {
        val addressFrame = ProtocolFrames.addressFrameOf(channel, boardCapacity)
            ?: return CommandPlan.empty()
        // The address is read back out of the address frame, so the mode frame targets the same
        // board as the channel frame.
        val address = parseAddress(addressFrame)
        val status = MachineSettings.fromConfig(config)
        val modeFrame = ProtocolFrames.settingFrame(address, MotorSetting.RUN_MODE, status.modeValue())
            ?: return CommandPlan.empty()
        return CommandPlan(
            listOf(
                FrameToSend(data = modeFrame),
                FrameToSend(data = addressFrame),
            ),
            SendMode.DIRECT_SEQUENCE,
        )
    }

    /**
     * Resolves a channel to a board address; a channel with no address frame falls back to the
     * default address.
     */
    fun addressOf(channel: String, boardCapacity: Int): Int {
        return ProtocolFrames.addressFrameOf(channel, boardCapacity)?.let(::parseAddress)
            ?: defaultAddress
    }

    fun parseAddress(frame: String): Int {
        // Reads the text returned by substringFrom(2) as base-16; text that does not parse falls
        // back to the default address.
        return frame.substringFrom(2).toIntOrNull(16) ?: defaultAddress
    }

    /** 帧为空时返回空队列，否则转换成单元素输出队列。 */
    fun String?.toFrameListOrEmpty(): List<String> {
        return this?.let { listOf(it) } ?: emptyList()
    }

    /** 将单条原始帧转换成单元素输出队列。 */
    fun String.toFrameList(): List<String> {
        return listOf(this)
    }

    companion object {
        /**
         * Pause in milliseconds after each frame in enable and config sequences.
         */
        private const val CONFIG_FRAME_DELAY_MS = 200L
        private const val ADH815_TEMP_TYPE_NORMAL = 0
        private const val ADH815_TEMP_TYPE_COOL = 1
        private const val ADH815_TEMP_TYPE_HEAT = 2
        private const val ADH815_MAX_CONFIG_GROUPS = 3
        /**
         * Allowed temperature set-point range, applied with coerceIn in buildConfigSequence.
         */
        private val ADH815_TEMP_RANGE = IntRange(-20, 80)
    }
}
