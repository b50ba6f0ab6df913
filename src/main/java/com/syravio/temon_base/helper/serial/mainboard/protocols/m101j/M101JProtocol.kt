/*
 * Translates MainBoardCommand values into M101J frames from M101JCommandBuilder and hands replies
 * to M101JParser. encode returns a list holding at most one frame. Commands this board does not
 * handle map to an empty list, and builders that reject their arguments also give an empty list
 * through maybe. Commands without their own address go to the default address 1. Switch
 * verification is a single step that sends the spring-read frame and passes when the reply parses
 * as a version.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.m101j

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

class M101JProtocol : MainBoardProtocol {
    /**
     * resolveAddress(null) yields DEFAULT_ADDRESS, which is 1.
     */
    private val defaultAddress = M101JCommandBuilder.resolveAddress(null)

    /**
     * The when has no else branch, so any new MainBoardCommand subtype needs a branch here.
     */
    override fun encode(command: MainBoardCommand): List<String> {
        // For OpenChannel, a runMode that is null or not positive falls back to chType, and the
        // channel itself selects the board address.
        return when (command) {
            MainBoardCommand.ReadVersion -> single(M101JCommandBuilder.readVersion(defaultAddress))
            MainBoardCommand.Restart -> emptyList()
            is MainBoardCommand.OpenChannel -> maybe(
                M101JCommandBuilder.openChannel(
                    channel = command.channel,
                    runMode = command.runMode?.takeIf { it > 0 } ?: command.chType,
                    lightType = command.lightType,
                    reverseWiring = command.reverseWiring,
                    boardMaxAisleCount = command.boardCapacity,
                )
            )
            is MainBoardCommand.ReadSpring -> single(M101JCommandBuilder.readSpring(defaultAddress))
            // Door, light-read, multi-sensor and config commands have no M101J frame and send
            // nothing.
            MainBoardCommand.OpenDeviceDoor -> emptyList()
            is MainBoardCommand.OpenSwitch -> maybe(
                M101JCommandBuilder.openSwitch(command.switchIndex, command.type, command.address)
            )

            // The lock is switch 0: type 1 opens it and type 0 closes it, on the default address.
            MainBoardCommand.OpenLock -> maybe(
                M101JCommandBuilder.openSwitch(0, 1, defaultAddress)
            )

            MainBoardCommand.CloseLock -> maybe(
                M101JCommandBuilder.openSwitch(0, 0, defaultAddress)
            )

            MainBoardCommand.LightOpen -> single(M101JCommandBuilder.lightOpen(defaultAddress))
            MainBoardCommand.LightRead -> emptyList()
            MainBoardCommand.LightClose -> single(M101JCommandBuilder.lightClose(defaultAddress))
            // ReadTemp and ReadTempAddress share command 07; the latter's address is normalized in
            // frame, so an invalid one becomes 1.
            MainBoardCommand.ReadTemp -> single(M101JCommandBuilder.readTemp(defaultAddress))
            is MainBoardCommand.ReadTemps -> emptyList()
            is MainBoardCommand.ReadTempAddress -> single(M101JCommandBuilder.readTemp(command.address))
            is MainBoardCommand.ReadHumidity -> emptyList()
            is MainBoardCommand.ReadAdh815Config -> emptyList()
            is MainBoardCommand.WriteAdh815Config -> emptyList()
            is MainBoardCommand.WriteAdh815RunMode -> emptyList()
            is MainBoardCommand.WriteAdh815Temp -> emptyList()
            is MainBoardCommand.WriteChannelInventories -> emptyList()
            is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
        }
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        // The probe is the readSpring frame, which is identical to readVersion's, so its reply is
        // checked with parseVersion.
        return SwitchVerifyPlan.weak(single(M101JCommandBuilder.readSpring(defaultAddress)))
    }

    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean {
        // The plan has only step 0; any later step, or a reply parseVersion cannot read, counts as
        // failure.
        return step == 0 && M101JParser.parseVersion(hexData) != null
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        return M101JParser.parseVersion(hexData)
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        return M101JParser.parseTemp(hexData)
    }

    override fun parseLight(hexData: String?): Int {
        return M101JParser.parseLight(hexData)
    }

    override fun parseOpenResult(hexData: String?): Int {
        return M101JParser.parseOpenResult(hexData)
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        return M101JParser.parseSpring(hexData)
    }

    private fun single(command: String): List<String> = listOf(command)

    /**
     * A null from the builder becomes an empty list, so nothing is sent.
     */
    private fun maybe(command: String?): List<String> =
        command?.let { single(it) } ?: emptyList()
}
