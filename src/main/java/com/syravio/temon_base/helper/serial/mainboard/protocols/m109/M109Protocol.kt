/*
 * Adapts the shared mainboard command set to M109 frames built by M109CommandBuilder and replies
 * read by M109Parser. encode turns each command into a list of hex frames. The list is empty when
 * the builder rejects the input or when this board has no frame for the command. Switch
 * verification sends the frames from encodeSwitchVerifyCommands in order, and
 * parseSwitchVerifyResponse checks each reply by its step index.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.m109

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol

class M109Protocol : MainBoardProtocol {

    /**
     * resolveAddress(null) returns the builder's default address 0x01, which is used by every
     * command that carries no address of its own.
     */
    private val defaultAddress = M109CommandBuilder.resolveAddress(null)

    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            MainBoardCommand.ReadVersion -> single(M109CommandBuilder.readVersion(defaultAddress))
            // Restart, door, lock, humidity, multi-temperature, ADH815 and inventory commands have
            // no M109 frame and encode to an empty list.
            MainBoardCommand.Restart -> emptyList()
            is MainBoardCommand.OpenChannel -> maybe(
                M109CommandBuilder.openChannel(
                    channel = command.channel,
                    chType = command.chType,
                    lightType = command.lightType
                )
            )
            is MainBoardCommand.ReadSpring -> maybe(M109CommandBuilder.readSpring(command.channel))
            MainBoardCommand.OpenDeviceDoor -> emptyList()
            is MainBoardCommand.OpenSwitch -> maybe(
                M109CommandBuilder.openSwitch(
                    switchIndex = command.switchIndex,
                    type = command.type,
                    defaultAddress = command.address
                )
            )
            MainBoardCommand.OpenLock, MainBoardCommand.CloseLock -> emptyList()
            MainBoardCommand.LightOpen -> single(M109CommandBuilder.lightOpen(defaultAddress))
            MainBoardCommand.LightRead -> single(M109CommandBuilder.lightRead(defaultAddress))
            MainBoardCommand.LightClose -> single(M109CommandBuilder.lightClose(defaultAddress))
            // ReadTemp uses the default address, while ReadTempAddress passes its own address,
            // which the builder replaces with 1 if it lies outside 1..8.
            MainBoardCommand.ReadTemp -> single(M109CommandBuilder.readTemp(defaultAddress))
            is MainBoardCommand.ReadTempAddress -> single(M109CommandBuilder.readTemp(command.address))
            is MainBoardCommand.ReadTemps -> emptyList()
            is MainBoardCommand.ReadHumidity,
            is MainBoardCommand.ReadAdh815Config,
            is MainBoardCommand.WriteAdh815Config,
            is MainBoardCommand.WriteAdh815RunMode,
            is MainBoardCommand.WriteAdh815Temp,
            is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
            is MainBoardCommand.WriteChannelInventories -> emptyList()
        }
    }

    /**
     * readLayerSwitch with layer 0 never returns null, so both frames are kept; list position 0
     * and 1 match the steps in parseSwitchVerifyResponse.
     */
    override fun encodeSwitchVerifyCommands(): List<String> {
        return listOfNotNull(
            M109CommandBuilder.readVersion(defaultAddress),
            M109CommandBuilder.readLayerSwitch(defaultAddress, 0)
        )
    }

    /**
     * Step 0 expects a version reply and step 1 a layer-switch reply; any other step counts as
     * failure.
     */
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean = when (step) {
        0 -> parseVersion(hexData) != null
        1 -> M109Parser.parseLayerSwitch(hexData) != null
        else -> false
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = M109Parser.parseVersion(hexData)
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = M109Parser.parseSpring(hexData)
    override fun parseOpenResult(hexData: String?): Int = M109Parser.parseOpenResult(hexData)
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = M109Parser.parseTemp(hexData)
    override fun parseLight(hexData: String?): Int = M109Parser.parseLight(hexData)

    private fun single(command: String): List<String> = listOf(command)
    /**
     * Turns a null from builder validation into an empty list, so nothing is sent for rejected
     * input.
     */
    private fun maybe(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()
}
