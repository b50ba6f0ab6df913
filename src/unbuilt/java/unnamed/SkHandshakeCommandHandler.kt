/*
 * Implements BoardProtocol for boards driven by Sk808Codec frames. OpenChannel requests go through
 * buildCommandSequence into buildHandshake, which yields a query frame, then a key frame, then an
 * open frame carrying the same key, and waits for an ACK. Other commands use the interface's
 * default sequence, and encodeCommand maps each single command to at most one frame. Parsing goes
 * to shared parse helpers, and config and enable plans go to a new DefaultBoardProtocol on each
 * call.
 */
package unnamed

/**
 * SK808 协议的 [BoardProtocol] 实现。
 */
class SkHandshakeCommandHandler(
    private val keyProvider: () -> Int = Sk808Codec::randomSk808Key,
) : BoardProtocol {
    /**
     * The address parsed from null, used for board-wide commands and as the fallback in
     * getAddress.
     */
    private val defaultAddress = Sk808Codec.parseAddress(null)

    /**
     * 开门帧序列：查询 → 下发密钥 → 带密钥的开门指令。
     * 密钥不在有效范围内或任一帧生成失败时返回 [CommandPlan.empty]。
     */
    fun buildHandshake(channel: String, mach: Int): CommandPlan {
        val address = getAddress(channel, mach)
        // The key is drawn once so that the key frame and the open frame carry the same value, and
        // a key outside keyRange aborts the plan.
        val key = keyProvider()
            .takeIf { it in Sk808Codec.keyRange } ?: return CommandPlan.empty()
        val enable = Sk808Codec.buildKeyCommand(address, key) ?: return CommandPlan.empty()
        val open = Sk808Codec.buildKeyedCommand(channel, key, mach) ?: return CommandPlan.empty()
        // The query frame is built last but sent first, followed by a VEND_RESET_DELAY_MS pause
        // before the key frame.
        val query = Sk808Codec.buildQueryCommand(address)
        return CommandPlan(
            command = listOf(FrameToSend(query, delayAfterMs = VEND_RESET_DELAY_MS), FrameToSend(enable), FrameToSend(open)),
            mode = TransmissionMode.HANDSHAKE_THEN_COMMAND,
            ackType = StreamAckType.ACK,
            expectedAckMs = 2000L,
        )
    }

    /**
     * 将设备命令编码为待下发的帧，不适用的命令返回空列表。
     */
    override fun encodeCommand(command: DeviceCommand): List<String> {
        // Each command maps to one codec frame, or returns early with an empty list when it has no
        // frame here.
        val frame = when (command) {
            DeviceCommand.ReadBoardStatus -> Sk808Codec.buildResetCommand(defaultAddress)
            // The open path in encodeCommand sends only the keyed frame, with a fixed key of 4 and
            // no query or key frame. splitCommand turns a null build result into an empty list.
            DeviceCommand.ReadChannelStatus -> Sk808Codec.buildQueryCommand(defaultAddress)
            is DeviceCommand.OpenChannel -> return splitCommand(
                Sk808Codec.buildKeyedCommand(
                    command.channel,
                    4,
                    command.boardCapacity,
                ),
            )

            is DeviceCommand.ReadSpring -> Sk808Codec.buildStatusCommand(getAddress(command.channel, command.boardCapacity))
            // ResetBoard sends the enable frame with enabled=true, and ReadConfig sends the same
            // frame with enabled=false.
            DeviceCommand.ResetBoard -> Sk808Codec.buildEnableCommand(defaultAddress, enabled = true)
            DeviceCommand.ReadConfig -> Sk808Codec.buildEnableCommand(defaultAddress, enabled = false)
            // ReadInventory sends the version frame to the default address, while ReadTempAddress
            // sends it to the address the command carries.
            DeviceCommand.ReadInventory -> Sk808Codec.buildVersionCommand(defaultAddress)
            is DeviceCommand.ReadTemps -> return emptyList()
            is DeviceCommand.ReadTempAddress -> Sk808Codec.buildVersionCommand(command.address)
            // These commands produce no frames, so a caller of encodeCommand gets nothing to send
            // for them.
            DeviceCommand.CloseAllChannels,
            is DeviceCommand.OpenSwitch,
            is DeviceCommand.OpenLock,
            is DeviceCommand.CloseLock,
            DeviceCommand.ReadLockStatus,
            is DeviceCommand.ReadAdh815Config,
            is DeviceCommand.WriteAdh815Config,
            is DeviceCommand.WriteAdh815RunMode,
            is DeviceCommand.WriteAdh815Temp,
            is DeviceCommand.WriteChannelInventories,
            -> return emptyList()
            is DeviceCommand.ReadHumidity,
            is DeviceCommand.OpenAdh815MergedChannel,
            -> return emptyList()
        }
        return listOf(frame)
    }

    /**
     * 将可能为空的单条指令包装为列表，指令为空时返回空列表。
     */
    fun splitCommand(command: String?): List<String> =
        command?.let { listOf(it) } ?: emptyList()

    /**
     * 由通道指令解析板地址，解析失败时使用默认地址。
     */
    fun getAddress(channel: String, mach: Int): Int {
        // The channel address string goes through v91.z0 and is parsed as hexadecimal, and a null
        // at any step falls back to defaultAddress.
        return Sk808Codec.buildChannelAddress(channel, mach)
            ?.let { v91.z0(it, 2) }
            ?.toIntOrNull(16) ?: defaultAddress
    }

    private companion object {
        /**
         * The pause, in milliseconds, after the query frame of the handshake.
         */
        private const val VEND_RESET_DELAY_MS = 500L
    }

    /**
     * 连接校验时只发送复位帧。
     */
    override fun getQueryCommands(): SwitchVerifyPlan =
        SwitchVerifyPlan.of(listOf(Sk808Codec.buildResetCommand(defaultAddress)))

    /**
     * 开门命令走握手流程，其余命令使用默认实现。
     */
    override fun buildCommandSequence(command: DeviceCommand): CommandPlan {
        // Only OpenChannel takes the keyed handshake, and every other command uses the interface's
        // default sequence.
        return if (command is DeviceCommand.OpenChannel) {
            buildHandshake(command.channel, command.boardCapacity)
        } else {
            super.buildCommandSequence(command)
        }
    }

    override fun parseFrame(hexFrame: String?): SensorReading? = parseSensorReading(hexFrame)

    /**
     * 解析应答，不使用上下文。
     */
    override fun parseResponse(hexFrame: String?, context: Context2): ProtocolInfo? =
        parseProtocolInfo(hexFrame)

    /**
     * 不提供固定帧长度。
     */
    override fun frameLength(hexFrame: String?): Int = -1

    /**
     * A new DefaultBoardProtocol is created on each call to build the config plan.
     */
    override fun buildConfigPlan(config: BoardConfig): CommandPlan = DefaultBoardProtocol().buildConfigPlan(config)

    override fun frameCode(hexFrame: String?): Int = parseFrameCode(hexFrame)

    /**
     * parseInfo and parseResponse both go to parseProtocolInfo, so they return the same result for
     * the same frame.
     */
    override fun parseInfo(hexFrame: String?): ProtocolInfo? = parseProtocolInfo(hexFrame)

    override fun parseStatusReport(hexFrame: String?): StatusReport? = StatusReportParser.parse(hexFrame)

    override fun buildRunModePlan(runModeByAddress: Map<Int, Int>): CommandPlan =
        createRunModePlan(runModeByAddress)

    /**
     * Like buildConfigPlan, this delegates to a newly created DefaultBoardProtocol.
     */
    override fun buildEnablePlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        DefaultBoardProtocol().buildEnablePlan(enabledByAddress)
}
