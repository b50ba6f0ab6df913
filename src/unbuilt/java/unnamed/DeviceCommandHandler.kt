/*
 * Turns device commands into frames and plans built by FrameBuilder2, and passes ack and status
 * parsing to ResponseParser. OpenChannel gets a two-step polling plan: the open frame, a wait,
 * then a priority query. Config and enable requests become direct sequences with 200 ms between
 * frames. Many commands yield no frames, and the temperature, humidity and lock parsers return
 * fixed values. Unhandled cases in buildCommand fall back to the CommandProtocol default.
 */
package unnamed

class DeviceCommandHandler : CommandProtocol {

    /**
     * Wraps a command into a single-element list; a null command gives an empty list.
     */
    private fun splitCommandLines(command: String?): List<String> {
        return command?.let { listOf(it) } ?: emptyList()
    }

    /**
     * Determine query priority: 1 up to the board capacity (100 when the capacity is outside 1..255),
     * 2 up to twice the capacity, 3 beyond; 1 when the channel is not a number.
     */
    private fun channelPriority(channel: String, boardCapacity: Int): Int {
        // Worked example: capacity 0 falls back to 100, so channel "150" gives 2 and "250" gives
        // 3. A non-numeric channel such as "A1" gives 1.
        val channelNo = channel.trim().toIntOrNull() ?: return 1
        val capacity = boardCapacity.takeIf { c -> c in 1..255 } ?: 100
        return when {
            channelNo <= capacity -> 1
            channelNo <= capacity * 2 -> 2
            else -> 3
        }
    }

    /** 按指令生成执行计划。 */
    override fun buildCommand(command: DeviceCommand): CommandPlan {
        return when (command) {
            is DeviceCommand.OpenChannel -> {
                // Reuses the OpenChannel branch of buildCommands and keeps only its first frame.
                val openCommand = buildCommands(command).firstOrNull()
                val channel = command.channel
                val boardCapacity = command.boardCapacity
                val runMode = command.runMode
                val queryCommand = FrameBuilder2.buildQueryCommand(channelPriority(channel, boardCapacity))
                val delay = FrameBuilder2.openDelayMillis(channel, runMode, boardCapacity)
                // The plan is built only when the open frame, the query frame and the delay all
                // exist. If any is missing, the result is an empty plan rather than a partial one.
                if (!openCommand.isNullOrBlank() && !queryCommand.isNullOrBlank() && delay != null) {
                    // The open step carries the delay before the query runs, and the query is then
                    // polled until the operation completes.
                    CommandPlan(
                        listOf(
                            ChannelEntry(command = openCommand, delayMillis = delay),
                            ChannelEntry(command = queryCommand)
                        ),
                        PlanType.QUEUED_POLLING,
                        StreamAckType.POLL_UNTIL_COMPLETE,
                        delay
                    )
                } else {
                    CommandPlan.empty()
                }
            }
            else -> super.buildCommand(command)
        }
    }

    override fun buildCommands(command: DeviceCommand): List<String> {
        return when (command) {
            // Status reads produce no frames under this protocol.
            DeviceCommand.ReadBoardStatus,
            DeviceCommand.ReadChannelStatus -> {
                emptyList()
            }
            is DeviceCommand.OpenChannel -> {
                splitCommandLines(
                    FrameBuilder2.buildChannelCommand(
                        command.channel,
                        command.runMode,
                        command.boardCapacity
                    )
                )
            }
            is DeviceCommand.ReadSpring -> {
                val priority = channelPriority(command.channel, command.boardCapacity)
                splitCommandLines(FrameBuilder2.buildQueryCommand(priority))
            }
            is DeviceCommand.CloseAllChannels,
            is DeviceCommand.OpenSwitch,
            is DeviceCommand.OpenLock,
            is DeviceCommand.CloseLock,
            is DeviceCommand.OpenAdh815MergedChannel,
            is DeviceCommand.WriteAdh815Temp,
            is DeviceCommand.WriteChannelInventories -> {
                emptyList()
            }
            DeviceCommand.ResetBoard -> {
                // ResetBoard and ReadConfig both use the run command: enabled for reset, disabled
                // for config.
                splitCommandLines(FrameBuilder2.buildRunCommand(enabled = true))
            }
            is DeviceCommand.ReadLockStatus -> {
                emptyList()
            }
            DeviceCommand.ReadConfig -> {
                splitCommandLines(FrameBuilder2.buildRunCommand(enabled = false))
            }
            DeviceCommand.ReadInventory -> {
                splitCommandLines(FrameBuilder2.buildInventoryCommand())
            }
            is DeviceCommand.ReadTemps -> {
                emptyList()
            }
            is DeviceCommand.ReadTempAddress -> {
                splitCommandLines(FrameBuilder2.buildTempAddressCommand(command.address))
            }
            is DeviceCommand.ReadHumidity,
            is DeviceCommand.ReadAdh815Config,
            is DeviceCommand.WriteAdh815Config,
            is DeviceCommand.WriteAdh815RunMode -> {
                emptyList()
            }
        }
    }

    override fun parseAck(hexData: String?): AckInfo? {
        return ResponseParser.parseAck(hexData)
    }

    override fun isAcknowledged(step: Int, hexData: String?): Boolean {
        // Only step 0 can be acknowledged; any later step is always false, even if a valid ack is
        // present.
        return step == 0 && parseAck(hexData) != null
    }

    override fun parseTemperature(hexData: String?): Int {
        // Temperature is not read by this protocol, so -1 is always returned.
        return -1
    }

    override fun startupSequence(): CommandSequence {
        return CommandSequence.empty()
    }

    override fun buildConfigPlan(config: BoardConfig): CommandPlan {
        // Each slot yields up to five frames, and builders that return null are dropped. A slot
        // with its limit disabled sends a limit of 0, and the extended frame is sent only when
        // extendedEnabled is set.
        val commands = config.board().slots.flatMap { slot ->
            listOfNotNull(
                FrameBuilder2.buildLimitCommand(slot.address, if (slot.limitEnabled) slot.limit else 0),
                FrameBuilder2.buildModeCommand(slot.address, slot.mode),
                FrameBuilder2.buildSettingCommand(slot.address, slot.setting),
                FrameBuilder2.buildRangeCommand(slot.address, slot.rangeStart, slot.rangeEnd),
                if (config.extendedEnabled) FrameBuilder2.buildExtendedCommand(slot.address) else null
            )
        }
        // With no slots, or with every builder returning null, an empty plan is returned.
        return if (commands.isEmpty()) {
            CommandPlan.empty()
        } else {
            CommandPlan(
                commands.map { ChannelEntry(command = it, delayMillis = 200L) },
                PlanType.DIRECT_SEQUENCE
            )
        }
    }

    override fun inventorySequence(): CommandSequence {
        // The sequence holds the single inventory frame, or nothing if the builder returns null.
        return CommandSequence.of(splitCommandLines(FrameBuilder2.buildInventoryCommand()))
    }

    override fun parseHumidity(hexData: String?): Int {
        // Humidity is not read by this protocol, so -1 is always returned.
        return -1
    }

    override fun parseStatus(hexData: String?): ProtocolInfo? {
        return ResponseParser.parseStatus(hexData)
    }

    override fun parseLockStatus(hexData: String?): LockInfo? {
        // Lock status is not parsed by this protocol, so null is always returned.
        return null
    }

    override fun buildEnablePlan(enabledByAddress: Map<Int, Boolean>): CommandPlan {
        // Only addresses 1..3 are sent, in ascending order
        val commands = enabledByAddress
            .filterKeys { it in 1 until 4 }
            .toSortedMap()
            .mapNotNull { (address, enabled) -> FrameBuilder2.buildEnableCommand(address, enabled) }
        return if (commands.isEmpty()) {
            CommandPlan.empty()
        } else {
            CommandPlan(
                commands.map { ChannelEntry(command = it, delayMillis = 200L) },
                PlanType.DIRECT_SEQUENCE
            )
        }
    }
}
