/*
 * Turns generic main-board commands into ADH815 hex frames and passes board replies to
 * Adh815Parser. Single commands go through encode, which yields zero or one frame. An empty list
 * means either the board has no such command or the builder returned null. Multi-frame work goes
 * through the plan methods, which return a CommandPlan of frames sent as a direct sequence, or an
 * unsupported plan when nothing could be built. Board addresses come from defaultAddress or from
 * the first hex byte of an open-channel frame, so reads and writes reach the same board as the
 * channel they concern.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815CommandBuilder
import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.Adh815HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

class Adh815Protocol : MainBoardProtocol {
    /**
     * This is the address the builder resolves when given none. It is used for board-wide commands
     * and as the fallback whenever a frame's address cannot be read.
     */
    private val defaultAddress = Adh815CommandBuilder.resolveAddress(null)

    /**
     * Each branch yields at most one frame. Commands with no ADH815 form give an empty list, and
     * so do builder calls that return null through maybe.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> listOf(Adh815CommandBuilder.readVersion(defaultAddress))
        MainBoardCommand.Restart -> listOf(Adh815CommandBuilder.restart(defaultAddress))
        MainBoardCommand.OpenDeviceDoor -> emptyList()
        is MainBoardCommand.OpenChannel -> maybe(
            Adh815CommandBuilder.openChannel(command.channel, command.boardCapacity)
        )
        is MainBoardCommand.OpenSwitch -> emptyList()
        MainBoardCommand.OpenLock -> emptyList()
        MainBoardCommand.CloseLock -> emptyList()
        is MainBoardCommand.ReadSpring -> listOf(
            Adh815CommandBuilder.readSpring(targetAddress(command.channel, command.boardCapacity))
        )
        MainBoardCommand.LightOpen -> listOf(Adh815CommandBuilder.light(defaultAddress, true))
        MainBoardCommand.LightClose -> listOf(Adh815CommandBuilder.light(defaultAddress, false))
        MainBoardCommand.LightRead -> emptyList()
        MainBoardCommand.ReadTemp -> listOf(Adh815CommandBuilder.readTemp(defaultAddress))
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> listOf(Adh815CommandBuilder.readTemp(command.address))
        is MainBoardCommand.ReadHumidity -> emptyList()
        is MainBoardCommand.ReadAdh815Config -> listOf(Adh815CommandBuilder.readConfig(command.address))
        is MainBoardCommand.WriteAdh815Config -> maybe(
            Adh815CommandBuilder.writeConfig(command.address, command.item, command.value)
        )
        is MainBoardCommand.WriteAdh815RunMode -> maybe(
            Adh815CommandBuilder.writeRunMode(command.address, command.modeHex)
        )
        is MainBoardCommand.WriteAdh815Temp -> maybe(
            Adh815CommandBuilder.setTemp(command.address, command.type, command.value)
        )
        is MainBoardCommand.OpenAdh815MergedChannel -> maybe(
            Adh815CommandBuilder.openMergedChannel(
                command.channel,
                command.peerChannel,
                command.boardCapacity
            )
        )
        is MainBoardCommand.WriteChannelInventories -> emptyList()
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        return SwitchVerifyPlan.weak(single(Adh815CommandBuilder.readVersion(defaultAddress)))
    }

    /**
     * Only OpenChannel gets a custom plan, so a vend is sent as a run-mode write followed by an
     * open. Every other command falls back to the interface's plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> vendPlan(
                channel = command.channel,
                boardCapacity = command.boardCapacity,
                adh815Config = command.adh815Config
            )
            else -> super.plan(command)
        }
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = Adh815Parser.parseVersion(hexData)

    override fun parseSpring(
        hexData: String?,
        context: VendCommandContext
    ): ComDataBean.DataStatus? =
        Adh815Parser.parseSpring(hexData, dropDetectionEnabled(context))

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        Adh815Parser.parseSpring(hexData)

    /**
     * The board has no light read, so this returns -1 for any input, in line with LightRead
     * encoding to nothing.
     */
    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Adh815Parser.parseTemp(hexData)

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? =
        Adh815Parser.parseConfig(hexData)

    override fun parseOpenResult(hexData: String?): Int = Adh815Parser.parseOpenResult(hexData)

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan {
        // Only addresses 1 to 3 are kept, sorted ascending. For example, {3=true, 0=false,
        // 1=false} becomes a light frame for board 1, then one for board 3, and address 0 is
        // dropped.
        val commands = enabledByAddress
            .filterKeys { it in 1..3 }
            .toSortedMap()
            .map { (address, enabled) -> Adh815CommandBuilder.light(address, enabled) }
        // An empty map, or one with no address in range, gives an unsupported plan rather than an
        // empty sequence.
        return if (commands.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(
                commands.map { command ->
                    FrameToSend(command, delayAfterMs = CONFIG_FRAME_DELAY_MS)
                },
                sendMode = SendMode.DIRECT_SEQUENCE
            )
        }
    }

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan {
        // Groups come from config.sanitized with the three-group limit. mapNotNull then drops any
        // group whose setTemp frame the builder returned as null.
        val commands = config.sanitized(ADH815_MAX_CONFIG_GROUPS).groups
            .mapNotNull { group ->
                // Group mode 2 selects heating.
                val typeHex = when {
                    // A disabled group still gets a frame, with type 0 whatever its mode.
                    !group.enabled -> ADH815_TEMP_TYPE_NORMAL
                    group.mode == 2 -> ADH815_TEMP_TYPE_HEAT
                    else -> ADH815_TEMP_TYPE_COOL
                }
                // Targets are clamped into -20..80, so 95 is sent as 80 and -30 as -20.
                val targetTemp = group.targetTemp.coerceIn(ADH815_TEMP_RANGE)
                Adh815CommandBuilder.setTemp(group.address, typeHex, targetTemp)
            }
        return if (commands.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(
                commands.map { command ->
                    FrameToSend(command, delayAfterMs = CONFIG_FRAME_DELAY_MS)
                },
                sendMode = SendMode.DIRECT_SEQUENCE
            )
        }
    }

    /**
     * The open frame is built first because its leading byte supplies the address for the run-mode
     * write. If either builder call returns null, the whole vend is unsupported rather than sent
     * in part.
     */
    private fun vendPlan(
        channel: String,
        boardCapacity: Int = 0,
        adh815Config: Adh815HardwareConfig = Adh815HardwareConfig()
    ): CommandPlan {
        val openCommand = Adh815CommandBuilder.openChannel(channel, boardCapacity)
            ?: return CommandPlan.unsupported()
        // For an open frame starting "02" the address is 2. If the first two characters are not
        // hex, defaultAddress is used.
        val address = frameAddress(openCommand)
        // The run mode is taken from the sanitized copy of the config, not from the caller's raw
        // value.
        val config = Adh815HardwareConfig.sanitized(adh815Config)
        // The run mode is written to the board before the channel is opened.
        val runModeCommand = Adh815CommandBuilder.writeConfig(address, Adh815ConfigItem.RUN_MODE, config.runMode)
            ?: return CommandPlan.unsupported()
        // Order matters here: the run-mode write goes first and the open second, each with
        // FrameToSend's default delay.
        val commands = listOf(runModeCommand, openCommand)
        return CommandPlan(
            frames = commands.map { FrameToSend(it) },
            sendMode = SendMode.DIRECT_SEQUENCE
        )
    }

    private fun maybe(command: String?): List<String> = if (command != null) listOf(command) else emptyList()

    private fun single(command: String): List<String> = listOf(command)

    /**
     * ReadSpring uses openChannel only to learn which board a channel sits on. A channel the
     * builder cannot encode falls back to defaultAddress.
     */
    private fun targetAddress(channel: String, boardCapacity: Int = 0): Int {
        val command = Adh815CommandBuilder.openChannel(channel, boardCapacity) ?: return defaultAddress
        return frameAddress(command)
    }

    // The first byte of a frame holds the board address.
    private fun frameAddress(frame: String): Int =
        frame.take(2).toIntOrNull(16) ?: defaultAddress

    /**
     * The parser's drop-detection flag follows each vend's own ADH815 config.
     */
    private fun dropDetectionEnabled(context: VendCommandContext): Boolean =
        context.adh815Config.dropDetectionEnabled()

    companion object {
        private const val ADH815_TEMP_TYPE_NORMAL = 0
        private const val ADH815_TEMP_TYPE_COOL = 1
        private const val ADH815_TEMP_TYPE_HEAT = 2
        // These are the inclusive bounds used to clamp onboard target temperatures.
        private val ADH815_TEMP_RANGE = -20..80
        private const val ADH815_MAX_CONFIG_GROUPS = 3
        // This is the gap after each light or temperature config frame; vend frames do not set it.
        private const val CONFIG_FRAME_DELAY_MS = 200L
    }
}
