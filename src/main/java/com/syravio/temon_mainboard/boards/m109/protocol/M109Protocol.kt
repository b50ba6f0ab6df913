/*
 * Translates each MainBoardCommand into zero or one command string for the M109 board using
 * M109CommandBuilder, and hands response strings to M109Parser for decoding. Commands without an
 * M109 mapping encode to an empty list, so callers send nothing for them. Commands that take no
 * address use one default address, resolved once at construction. Switch verification is a
 * two-step exchange: the strings from encodeSwitchVerifyCommands are sent in order, and each reply
 * is checked with parseSwitchVerifyResponse using its position as the step.
 */
package com.syravio.temon_mainboard.boards.m109.protocol

import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.model.ComDataBean

class M109Protocol : MainBoardProtocol {
    /**
     * Resolved once by passing null to resolveAddress and shared by every command below that has
     * no address of its own.
     */
    private val defaultAddress: Int = M109CommandBuilder.resolveAddress(null)

    /**
     * Every branch yields a list of at most one string, and the when has no else branch, so a new
     * MainBoardCommand subtype must get a branch here before this compiles.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.OpenMachineDoor, MainBoardCommand.CloseMachineDoor -> emptyList()
        MainBoardCommand.ReadVersion -> M109CommandBuilder.readVersion(defaultAddress).single()
        MainBoardCommand.Restart -> emptyList()
        is MainBoardCommand.OpenChannel -> M109CommandBuilder.openChannel(
            command.channel,
            command.chType,
            command.lightType
        ).maybe()
        is MainBoardCommand.ReadSpring -> M109CommandBuilder.readSpring(command.channel).maybe()
        MainBoardCommand.OpenDeviceDoor -> emptyList()
        is MainBoardCommand.OpenSwitch -> M109CommandBuilder.openSwitch(command.switchIndex, command.type, command.address).maybe()
        is MainBoardCommand.OpenLock, is MainBoardCommand.CloseLock -> emptyList()
        MainBoardCommand.LightOpen -> M109CommandBuilder.lightOpen(defaultAddress).single()
        MainBoardCommand.LightRead -> M109CommandBuilder.lightRead(defaultAddress).single()
        MainBoardCommand.LightClose -> M109CommandBuilder.lightClose(defaultAddress).single()
        MainBoardCommand.ReadTemp -> M109CommandBuilder.readTemp(defaultAddress).single()
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> M109CommandBuilder.readTemp(command.address).single()
        is MainBoardCommand.ReadAdh815Config,
        is MainBoardCommand.WriteAdh815Config,
        is MainBoardCommand.WriteAdh815RunMode,
        is MainBoardCommand.WriteAdh815Temp,
        is MainBoardCommand.WriteChannelPrices,
        is MainBoardCommand.WriteChannelInventories,
        is MainBoardCommand.ReadHumidity,
        is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
    }

    /**
     * The order is significant: index 0 is the version read and index 1 the layer switch read,
     * matching steps 0 and 1 in parseSwitchVerifyResponse.
     */
    override fun encodeSwitchVerifyCommands(): List<String> {
        return listOfNotNull(
            M109CommandBuilder.readVersion(defaultAddress),
            M109CommandBuilder.readLayerSwitch(defaultAddress)
        )
    }

    override fun parseVersion(hex: String?): ComDataBean.Version? {
        return M109Parser.parseVersion(hex)
    }

    override fun parseSpring(hex: String?): ComDataBean.DataStatus? {
        return M109Parser.parseSpring(hex)
    }

    override fun parseOpenResult(hex: String?): Int {
        return M109Parser.parseOpenResult(hex)
    }

    override fun parseLight(hex: String?): Int {
        return M109Parser.parseLight(hex)
    }

    override fun parseTemp(hex: String?): ComDataBean.Temp? {
        return M109Parser.parseTemp(hex)
    }

    /**
     * A step passes when its parser returns a non-null result; any step other than 0 or 1 fails.
     */
    override fun parseSwitchVerifyResponse(step: Int, hex: String?): Boolean {
        return when (step) {
            0 -> parseVersion(hex) != null
            1 -> M109Parser.parseLayerSwitch(hex) != null
            else -> false
        }
    }

    private fun String.single(): List<String> = listOf(this)

    /**
     * Used for builders whose result can be null: a null result becomes an empty list, so nothing
     * is sent for that command.
     */
    private fun String?.maybe(): List<String> = this?.let { listOf(it) } ?: emptyList()
}
