/*
 * Adapts the shared MainBoardProtocol interface to this board. Each MainBoardCommand becomes zero
 * or one hex frame from Sk918CommandBuilder, and replies go to Adh815Parser, or to
 * Sk918VendResultParser when a vend context is given. Opening a channel is planned as a timed
 * sequence rather than a single frame: restart, optional run mode, then the open frame, all sent
 * to the board address taken from the open frame's first byte. Light and onboard temperature
 * configuration plans come from a new Adh815Protocol on each call.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

class Sk918Protocol : MainBoardProtocol {
    /**
     * The cast picks the String? overload, which passes null to
     * Adh815CommandBuilder.resolveAddress; the result is used wherever a command names no board.
     */
    private val defaultAddress = Sk918CommandBuilder.resolveAddress(null as String?)

    /**
     * An empty list marks a command this board has no frame for; every branch yields at most one
     * frame.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> Sk918CommandBuilder.readVersion(defaultAddress).single()
        is MainBoardCommand.ReadTempAddress -> Sk918CommandBuilder.readTemp(command.address).single()
        MainBoardCommand.ReadTemp -> Sk918CommandBuilder.readTemp(defaultAddress).single()
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadSpring -> Sk918CommandBuilder.readSpring(targetAddress(command.channel, command.boardCapacity)).single()
        is MainBoardCommand.OpenSwitch -> emptyList()
        MainBoardCommand.OpenLock -> emptyList()
        MainBoardCommand.CloseLock -> emptyList()
        MainBoardCommand.OpenDeviceDoor -> emptyList()
        MainBoardCommand.LightOpen -> Sk918CommandBuilder.light(defaultAddress, true).single()
        MainBoardCommand.LightClose -> Sk918CommandBuilder.light(defaultAddress, false).single()
        MainBoardCommand.LightRead -> emptyList()
        is MainBoardCommand.ReadHumidity -> emptyList()
        is MainBoardCommand.OpenChannel -> Sk918CommandBuilder.openChannel(command.channel, command.boardCapacity).maybe()
        MainBoardCommand.Restart -> Sk918CommandBuilder.restart(defaultAddress).single()
        is MainBoardCommand.ReadAdh815Config -> emptyList()
        is MainBoardCommand.WriteAdh815Config -> emptyList()
        is MainBoardCommand.WriteAdh815RunMode -> emptyList()
        is MainBoardCommand.WriteAdh815Temp -> emptyList()
        is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
        is MainBoardCommand.WriteChannelInventories -> emptyList()
    }

    /**
     * Only channel opens get their own plan; all other commands use the interface's plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan =
        when (command) {
            is MainBoardCommand.OpenChannel -> vendPlan(command.channel, command.runMode, command.boardCapacity)
            else -> super.plan(command)
        }

    /**
     * A new Adh815Protocol is created for each call and its plan is returned unchanged.
     */
    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        Adh815Protocol().boardLightConfigPlan(enabledByAddress)

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        Adh815Protocol().onboardTempConfigPlan(config)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        Adh815Parser.parseTemp(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        Adh815Parser.parseSpring(hexData)

    /**
     * With a vend context, replies go to Sk918VendResultParser instead of Adh815Parser.
     */
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        Sk918VendResultParser.parse(hexData, context)

    override fun parseOpenResult(hexData: String?): Int =
        Adh815Parser.parseOpenResult(hexData)

    /**
     * Light state is not parsed for this board; -1 is returned for any input.
     */
    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        Adh815Parser.parseVersion(hexData)

    /**
     * Board switching is verified weakly with a version request to the default address.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(Sk918CommandBuilder.readVersion(defaultAddress).single())

    // Restart the board, optionally set its run mode, then open the channel.
    private fun vendPlan(channel: String, runMode: Int = 0, boardCapacity: Int = 0): CommandPlan {
        // If the open frame cannot be built, the plan is unsupported and no restart is sent
        // either.
        val openCommand = Sk918CommandBuilder.openChannel(channel, boardCapacity) ?: return CommandPlan.unsupported()
        // E.g. an open frame starting with 02 also sends the restart and run-mode frames to board
        // 2.
        val address = frameAddress(openCommand)
        val frames = mutableListOf<FrameToSend>()
        frames += FrameToSend(Sk918CommandBuilder.restart(address), delayAfterMs = VEND_RESET_DELAY_MS)
        // A runMode outside 0..99 drops this frame; the default of 0 still sends mode 0.
        Sk918CommandBuilder.setRunMode(address, runMode)?.let { frames += FrameToSend(it, delayAfterMs = VEND_RESET_DELAY_MS) }
        // The open frame goes last and follows a 500 ms pause after each earlier frame.
        frames += FrameToSend(openCommand)
        return CommandPlan(
            frames = frames,
            sendMode = SendMode.DIRECT_SEQUENCE,
        )
    }

    private fun targetAddress(
        channel: String,
        boardCapacity: Int = 0,
    ): Int {
        // Falls back to defaultAddress when the channel and capacity do not yield an open frame.
        val frame = Sk918CommandBuilder.openChannel(channel, boardCapacity) ?: return defaultAddress
        return frameAddress(frame)
    }

    private fun frameAddress(frame: String): Int =
        frame.take(2).toIntOrNull(16) ?: defaultAddress

    private fun String.single(): List<String> = listOf(this)

    private fun String?.maybe(): List<String> = this?.let { listOf(it) } ?: emptyList()

    companion object {
        // Pause in milliseconds after each restart and run-mode frame in vendPlan.
        private const val VEND_RESET_DELAY_MS = 500L
    }
}
