/*
 * Turns generic main-board commands into ADH815 hex frames through Adh815CommandBuilder and passes
 * reply parsing to Adh815Parser. encode yields at most one frame per command, and an empty list
 * when the board has no matching command or the builder returns null. The plan methods build
 * ordered CommandPlans sent as a direct sequence. A vend first writes the run mode to the board
 * that the open frame targets, then sends the open frame. Board addresses are read back from the
 * first two hex characters of a built frame.
 */
package com.syravio.temon_mainboard.boards.adh815.protocol

import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_mainboard.core.Adh815HardwareConfig
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/** ADH815 主板协议。 */
class Adh815Protocol : MainBoardProtocol {
    /**
     * Address for commands that carry none, resolved once from the builder with a null input.
     */
    private val defaultAddress = Adh815CommandBuilder.resolveAddress(null)

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> single(Adh815CommandBuilder.readVersion(defaultAddress))
        MainBoardCommand.Restart -> single(Adh815CommandBuilder.restart(defaultAddress))
        MainBoardCommand.OpenMachineDoor,
        MainBoardCommand.CloseMachineDoor,
        -> emptyList()
        is MainBoardCommand.OpenChannel -> maybe(Adh815CommandBuilder.openChannel(command.channel, command.boardCapacity))
        is MainBoardCommand.ReadSpring -> single(Adh815CommandBuilder.readSpring(targetAddress(command.channel, command.boardCapacity)))
        MainBoardCommand.OpenDeviceDoor,
        is MainBoardCommand.OpenSwitch,
        is MainBoardCommand.OpenLock,
        is MainBoardCommand.CloseLock,
        -> emptyList()
        MainBoardCommand.LightOpen -> single(Adh815CommandBuilder.light(defaultAddress, true))
        MainBoardCommand.LightRead -> emptyList()
        MainBoardCommand.LightClose -> single(Adh815CommandBuilder.light(defaultAddress, false))
        MainBoardCommand.ReadTemp -> single(Adh815CommandBuilder.readTemp(defaultAddress))
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> single(Adh815CommandBuilder.readTemp(command.address))
        is MainBoardCommand.ReadHumidity -> emptyList()
        is MainBoardCommand.ReadAdh815Config -> single(Adh815CommandBuilder.readConfig(command.address))
        is MainBoardCommand.WriteAdh815Config -> maybe(Adh815CommandBuilder.writeConfig(command.address, command.item, command.value))
        is MainBoardCommand.WriteAdh815RunMode -> maybe(Adh815CommandBuilder.writeRunMode(command.address, command.modeHex))
        is MainBoardCommand.WriteAdh815Temp -> maybe(Adh815CommandBuilder.setTemp(command.address, command.type, command.value))
        is MainBoardCommand.WriteChannelPrices,
        is MainBoardCommand.WriteChannelInventories,
        -> emptyList()
        is MainBoardCommand.OpenAdh815MergedChannel -> maybe(
            Adh815CommandBuilder.openMergedChannel(command.channel, command.peerChannel, command.boardCapacity),
        )
    }

    /**
     * Only OpenChannel gets a custom two-frame plan; every other command uses the interface's
     * default plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> vendPlan(command.channel, command.boardCapacity, command.adh815Config)
        else -> super.plan(command)
    }

    /**
     * Addresses outside 1..3 are dropped and the rest are sent in ascending order, each followed
     * by a 200 ms pause. For example, {3=true, 0=true, 1=false} gives light(1, false) then
     * light(3, true). An empty result makes the plan unsupported.
     */
    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan {
        val frames = enabledByAddress
            .filterKeys { address -> address in 1..3 }
            .toSortedMap()
            .map { (address, enabled) ->
                Adh815CommandBuilder.light(address, enabled)
            }
            .takeIf { it.isNotEmpty() }
            ?.map { frame -> FrameToSend(frame, delayAfterMs = CONFIG_FRAME_DELAY_MS) }
            ?: return CommandPlan.unsupported()
        return CommandPlan(frames, SendMode.DIRECT_SEQUENCE)
    }

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan {
        // Groups are first cut down to at most three; mapNotNull drops any group for which setTemp
        // returns null.
        val frames = config.sanitized(ADH815_MAX_CONFIG_GROUPS).groups.mapNotNull { group ->
            Adh815CommandBuilder.setTemp(
                defaultAddress = group.address,
                // 组模式：0 关闭，2 加热，其余制冷
                type = when {
                    // A disabled group gets type 0 whatever its mode.
                    !group.enabled || group.mode == 0 -> ADH815_TEMP_TYPE_NORMAL
                    group.mode == 2 -> ADH815_TEMP_TYPE_HEAT
                    else -> ADH815_TEMP_TYPE_COOL
                },
                value = group.targetTemp.coerceIn(ADH815_TEMP_RANGE),
            )
        }
        // Unsupported when no group produced a frame.
        if (frames.isEmpty()) return CommandPlan.unsupported()
        return CommandPlan(
            frames.map { frame -> FrameToSend(frame, delayAfterMs = CONFIG_FRAME_DELAY_MS) },
            SendMode.DIRECT_SEQUENCE,
        )
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = Adh815Parser.parseVersion(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Adh815Parser.parseTemp(hexData)

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? = Adh815Parser.parseConfig(hexData)

    override fun parseOpenResult(hexData: String?): Int = Adh815Parser.parseOpenResult(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = Adh815Parser.parseSpring(hexData)

    /**
     * The context is ignored, so parsing matches the one-argument overload.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = Adh815Parser.parseSpring(hexData)

    /**
     * Light replies are not parsed, and the result is -1 for any input.
     */
    override fun parseLight(hexData: String?): Int = -1

    /**
     * Switch verification sends a single version read to the default address.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(Adh815CommandBuilder.readVersion(defaultAddress)))

    private fun vendPlan(
        channel: String,
        boardCapacity: Int = 0,
        adh815Config: Adh815HardwareConfig = Adh815HardwareConfig(),
    ): CommandPlan {
        // If the channel cannot be encoded, the whole vend plan is unsupported.
        val openFrame =
            Adh815CommandBuilder.openChannel(channel, boardCapacity) ?: return CommandPlan.unsupported()
        // The run-mode write must reach the same board that the open frame targets, so its address
        // is taken from that frame.
        val address = frameAddress(openFrame)
        val config = Adh815HardwareConfig.sanitized(adh815Config)
        // The run mode is written before the open frame on every vend. If this frame cannot be
        // built, the plan is unsupported rather than opening without it.
        val runModeFrame = Adh815CommandBuilder.writeConfig(
            defaultAddress = address,
            item = Adh815ConfigItem.RUN_MODE,
            value = config.runMode,
        ) ?: return CommandPlan.unsupported()
        return CommandPlan(
            listOf(
                FrameToSend(runModeFrame),
                FrameToSend(openFrame),
            ),
            SendMode.DIRECT_SEQUENCE,
        )
    }

    private fun single(command: String): List<String> = listOf(command)

    private fun maybe(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()

    /**
     * Falls back to the default address when the channel cannot be encoded.
     */
    private fun targetAddress(channel: String, boardCapacity: Int = 0): Int =
        Adh815CommandBuilder.openChannel(channel, boardCapacity)?.let(::frameAddress) ?: defaultAddress

    /**
     * Parses the leading two characters as a hex address, so "0A…" gives 10. A non-hex prefix
     * falls back to the default address.
     */
    private fun frameAddress(frame: String): Int = frame.take(2).toIntOrNull(16) ?: defaultAddress

    companion object {
        /**
         * Pause after each light or temperature config frame.
         */
        private const val CONFIG_FRAME_DELAY_MS = 200L
        /**
         * Maximum number of onboard temperature groups passed to sanitized.
         */
        private const val ADH815_MAX_CONFIG_GROUPS = 3
        private const val ADH815_TEMP_TYPE_NORMAL = 0
        private const val ADH815_TEMP_TYPE_COOL = 1
        private const val ADH815_TEMP_TYPE_HEAT = 2
        private val ADH815_TEMP_RANGE = -20..80
    }
}
