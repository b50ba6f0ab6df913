/*
 * Adapts the SK918/SK808 board to the shared main-board protocol. encode maps each command to zero
 * or one hex frame built by Sk918CommandBuilder, while plan turns a channel open into a restart,
 * key handshake and keyed open sequence. Light and onboard-temperature configuration and most
 * reply parsing go to Adh815Protocol and Adh815Parser. Context-aware vend replies go through
 * Sk918VendResultParser. Per-channel addresses come from the built open-channel frame, with the
 * builder's default address as fallback.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

/**
 * keyProvider is called once per vendPlan, so each vend asks for a new key; a fixed key can be
 * injected here instead.
 */
internal class Sk918Sk808Protocol(
    private val keyProvider: () -> Int = Sk918CommandBuilder::randomSk808Key
) : MainBoardProtocol {
    /**
     * Resolved from a null input; used for board-wide commands and as the fallback address in
     * targetAddress.
     */
    private val defaultAddress = Sk918CommandBuilder.resolveAddress(null)

    private fun maybe(command: String?): List<String> = listOfNotNull(command)

    /**
     * Parses everything after the first two characters of the built open-channel frame as a hex
     * address; a null frame or non-hex remainder yields defaultAddress.
     */
    private fun targetAddress(channel: String, boardCapacity: Int = 0): Int {
        val openChannel = Sk918CommandBuilder.openChannel(channel, boardCapacity) ?: return defaultAddress
        return openChannel.drop(2).toIntOrNull(16) ?: defaultAddress
    }

    private fun vendPlan(channel: String, boardCapacity: Int = 0): CommandPlan {
        val address = targetAddress(channel, boardCapacity)
        // A key outside SK808_APK_KEY_RANGE, or a null handshake or open frame, makes the whole
        // plan unsupported, so a partial sequence is never sent.
        val key = keyProvider().takeIf { it in Sk918CommandBuilder.SK808_APK_KEY_RANGE }
            ?: return CommandPlan.unsupported()
        val handshake = Sk918CommandBuilder.sk808KeyHandshake(address, key)
            ?: return CommandPlan.unsupported()
        val open = Sk918CommandBuilder.openChannel808(channel, key, boardCapacity)
            ?: return CommandPlan.unsupported()
        // Frames go out in order: restart to the target address with a 500 ms pause, then the key
        // handshake, then the open frame built with the same key; an ACK is expected within 2 s.
        return CommandPlan(
            frames = listOf(
                FrameToSend(Sk918CommandBuilder.restart(address), delayAfterMs = 500L),
                FrameToSend(handshake),
                FrameToSend(open)
            ),
            sendMode = SendMode.HANDSHAKE_THEN_COMMAND,
            responseMode = ResponseMode.ACK,
            timeoutMs = 2_000L
        )
    }

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        Adh815Protocol().boardLightConfigPlan(enabledByAddress)

    /**
     * OpenChannel here uses a fixed key of 4 and no handshake, while plan routes OpenChannel
     * through vendPlan. ReadTemps and the commands grouped at the end produce no frames.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> listOf(Sk918CommandBuilder.readVersion(defaultAddress))
        MainBoardCommand.Restart -> listOf(Sk918CommandBuilder.restart(defaultAddress))
        is MainBoardCommand.OpenChannel -> maybe(
            Sk918CommandBuilder.openChannel808(command.channel, 4, command.boardCapacity)
        )
        is MainBoardCommand.ReadSpring -> listOf(Sk918CommandBuilder.readSpring(targetAddress(command.channel, command.boardCapacity)))
        MainBoardCommand.LightOpen -> listOf(Sk918CommandBuilder.light(defaultAddress, true))
        MainBoardCommand.LightClose -> listOf(Sk918CommandBuilder.light(defaultAddress, false))
        MainBoardCommand.ReadTemp -> listOf(Sk918CommandBuilder.readTemp(defaultAddress))
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> listOf(Sk918CommandBuilder.readTemp(command.address))

        is MainBoardCommand.ReadHumidity,
        MainBoardCommand.OpenDeviceDoor,
        is MainBoardCommand.OpenSwitch,
        MainBoardCommand.OpenLock,
        MainBoardCommand.CloseLock,
        MainBoardCommand.LightRead,
        is MainBoardCommand.ReadAdh815Config,
        is MainBoardCommand.WriteAdh815Config,
        is MainBoardCommand.WriteAdh815RunMode,
        is MainBoardCommand.WriteAdh815Temp,
        is MainBoardCommand.WriteChannelInventories,
        is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
    }

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        Adh815Protocol().onboardTempConfigPlan(config)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        Adh815Parser.parseSpring(hexData)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        Sk918VendResultParser.parse(hexData, context)

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        Adh815Parser.parseVersion(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        Adh815Parser.parseTemp(hexData)

    override fun parseOpenResult(hexData: String?): Int =
        Adh815Parser.parseOpenResult(hexData)

    /**
     * Light state is not parsed for this board; every input gives -1.
     */
    override fun parseLight(hexData: String?): Int = -1

    /**
     * Only OpenChannel gets the keyed sequence; every other command uses the interface's plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan =
        if (command is MainBoardCommand.OpenChannel) {
            vendPlan(command.channel, command.boardCapacity)
        } else {
            super.plan(command)
        }

    /**
     * The switch check only reads the version from the default address.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(Sk918CommandBuilder.readVersion(defaultAddress)))

    private companion object {
        @Deprecated("保留旧常量，实际复位延迟由调用方和定时任务处理")
        const val VEND_RESET_DELAY_MS = 500L
    }
}
