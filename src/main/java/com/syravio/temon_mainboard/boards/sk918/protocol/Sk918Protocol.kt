/*
 * Encodes commands and plans frame sequences for the SK918 board. Temperature, spring and
 * open-result replies are decoded by the ADH815 parser, and light and onboard-temperature
 * configuration go to a new Adh815Protocol. A command aimed at a channel takes its board address
 * from the first byte of the frame that Sk918CommandBuilder.openChannel builds, and falls back to
 * the address resolved at construction. An OpenChannel goes through plan rather than encode, so
 * the board is restarted, and may be given a run mode, before the open frame is sent.
 */
package com.syravio.temon_mainboard.boards.sk918.protocol

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815CommandBuilder
import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Parser
import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Protocol
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

class Sk918Protocol : MainBoardProtocol {
    /**
     * Resolved once with no explicit address. It is used for board-wide commands, and as the
     * fallback when a channel can't be turned into a frame or a frame's address byte isn't hex.
     */
    private val defaultAddress = Sk918CommandBuilder.resolveAddress(null)

    // The first byte (two hex chars) of a frame is the board address.
    private fun frameAddress(frame: String): Int = frame.take(2).toIntOrNull(16) ?: defaultAddress

    /**
     * Builds the open frame only to read its address, so that a spring read reaches the board
     * holding the channel. A channel the builder rejects falls back to the default address.
     */
    private fun targetAddress(channel: String, boardCapacity: Int = 0): Int {
        val frame = Sk918CommandBuilder.openChannel(channel, boardCapacity)
        return if (frame != null) frameAddress(frame) else defaultAddress
    }

    // Restart the board, optionally set its run mode, then open the channel.
    private fun vendPlan(channel: String, runMode: Int = 0, boardCapacity: Int = 0): CommandPlan {
        // If the builder can't encode the channel, the whole vend is unsupported, so no restart is
        // sent by itself.
        val openFrame = Sk918CommandBuilder.openChannel(channel, boardCapacity)
            ?: return CommandPlan.unsupported()
        val address = frameAddress(openFrame)
        val frames = mutableListOf(
            FrameToSend(Sk918CommandBuilder.restart(address), delayAfterMs = VEND_RESET_DELAY_MS),
            FrameToSend(openFrame),
        )
        val runModeFrame = Sk918CommandBuilder.setRunMode(address, runMode)
        if (runModeFrame != null) {
            // The run-mode frame is inserted at index 1, giving the order restart, run mode, open.
            // When setRunMode returns null, no run-mode frame is sent and the open frame follows
            // the restart directly.
            frames.add(1, FrameToSend(runModeFrame, delayAfterMs = VEND_RESET_DELAY_MS))
        }
        return CommandPlan(frames, SendMode.DIRECT_SEQUENCE)
    }

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        Adh815Protocol().boardLightConfigPlan(enabledByAddress)

    /**
     * Each command maps to at most one frame, and commands this board doesn't handle give an empty
     * list. OpenChannel here yields only the open frame, without the restart that plan adds.
     */
    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            MainBoardCommand.ReadVersion -> listOf(Sk918CommandBuilder.readVersion(defaultAddress))
            MainBoardCommand.Restart -> listOf(Sk918CommandBuilder.restart(defaultAddress))
            is MainBoardCommand.OpenChannel -> listOfNotNull(Sk918CommandBuilder.openChannel(command.channel, command.boardCapacity))
            is MainBoardCommand.ReadSpring -> listOf(Sk918CommandBuilder.readSpring(targetAddress(command.channel, command.boardCapacity)))
            MainBoardCommand.OpenMachineDoor -> emptyList()
            MainBoardCommand.CloseMachineDoor -> emptyList()
            MainBoardCommand.OpenDeviceDoor -> emptyList()
            is MainBoardCommand.OpenSwitch,
            is MainBoardCommand.OpenLock,
            is MainBoardCommand.CloseLock -> emptyList()
            MainBoardCommand.LightOpen -> listOf(Sk918CommandBuilder.light(defaultAddress, true))
            MainBoardCommand.LightRead -> emptyList()
            MainBoardCommand.LightClose -> listOf(Sk918CommandBuilder.light(defaultAddress, false))
            MainBoardCommand.ReadTemp -> listOf(Sk918CommandBuilder.readTemp(defaultAddress))
            is MainBoardCommand.ReadTemps -> emptyList()
            is MainBoardCommand.ReadTempAddress -> listOf(Sk918CommandBuilder.readTemp(command.address))
            is MainBoardCommand.ReadHumidity -> emptyList()
            is MainBoardCommand.ReadAdh815Config,
            is MainBoardCommand.WriteAdh815Config,
            is MainBoardCommand.WriteAdh815Temp,
            is MainBoardCommand.WriteChannelPrices,
            is MainBoardCommand.WriteChannelInventories,
            is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
            is MainBoardCommand.WriteAdh815RunMode ->
                listOfNotNull(Adh815CommandBuilder.writeRunMode(command.address, command.modeHex))
        }
    }

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        Adh815Protocol().onboardTempConfigPlan(config)

    override fun parseVersion(hexData: String?): ComDataBean.Version? = Sk918Parser.parseVersion(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Adh815Parser.parseTemp(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = Adh815Parser.parseSpring(hexData)

    /**
     * The context is ignored, so both overloads decode a reply the same way.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        Adh815Parser.parseSpring(hexData)

    override fun parseOpenResult(hexData: String?): Int = Adh815Parser.parseOpenResult(hexData)

    /**
     * Light replies aren't decoded; the result is always -1.
     */
    override fun parseLight(hexData: String?): Int = -1

    /**
     * Only OpenChannel gets its own plan; every other command uses the interface's plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return if (command is MainBoardCommand.OpenChannel) {
            vendPlan(command.channel, command.runMode, command.boardCapacity)
        } else {
            super.plan(command)
        }
    }

    override fun runModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan =
        sk918RunModeConfigPlan(runModeByAddress)

    /**
     * Switching is verified weakly, by one read-version frame sent to the default address.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(Sk918CommandBuilder.readVersion(defaultAddress)))

    companion object {
        // The pause after the restart and run-mode frames, before the next frame of a vend.
        private const val VEND_RESET_DELAY_MS = 500L
    }
}
