/*
 * Adapts the generic MainBoardCommand set to the S427 board. Only channel opening, spring or light
 * reads, version, restart and device-door opening produce frames; every other command encodes to
 * an empty list. Channel-based commands also yield an empty list when the builder rejects the
 * channel. Status replies go through S427Parser with the light format tried first, while
 * open-result and light-level parsing return -1 and temperature parsing returns null.
 */
package com.syravio.temon_mainboard.boards.s427.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.model.ComDataBean

class S427Protocol : MainBoardProtocol {
    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> {
                // A rejected channel becomes an empty list rather than an exception, so nothing is
                // sent.
                S427CommandBuilder.openChannel(command.channel)?.let { listOf(it) } ?: emptyList()
            }
            is MainBoardCommand.ReadSpring -> {
                S427CommandBuilder.readSpring(command.channel, command.lightType)?.let { listOf(it) } ?: emptyList()
            }
            is MainBoardCommand.OpenLock -> emptyList()
            is MainBoardCommand.CloseLock -> emptyList()
            is MainBoardCommand.ReadTemps -> emptyList()
            is MainBoardCommand.ReadTempAddress -> emptyList()
            is MainBoardCommand.ReadAdh815Config -> emptyList()
            is MainBoardCommand.WriteAdh815Config -> emptyList()
            is MainBoardCommand.WriteAdh815RunMode -> emptyList()
            is MainBoardCommand.WriteAdh815Temp -> emptyList()
            is MainBoardCommand.WriteChannelPrices -> emptyList()
            is MainBoardCommand.WriteChannelInventories -> emptyList()
            is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
            is MainBoardCommand.OpenSwitch -> emptyList()
            is MainBoardCommand.ReadHumidity -> emptyList()
            MainBoardCommand.ReadVersion -> listOf(S427CommandBuilder.readVersion())
            MainBoardCommand.Restart -> listOf(S427CommandBuilder.restart())
            MainBoardCommand.LightOpen -> emptyList()
            MainBoardCommand.LightRead -> emptyList()
            MainBoardCommand.LightClose -> emptyList()
            MainBoardCommand.ReadTemp -> emptyList()
            // The door-open sequence sends six Relay1 frames, built by repeatedDoorCommands.
            MainBoardCommand.OpenDeviceDoor -> repeatedDoorCommands()
            MainBoardCommand.CloseMachineDoor -> emptyList()
            MainBoardCommand.OpenMachineDoor -> emptyList()
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        // The door frames are wrapped with CommandPlan.repeated, while every other command uses
        // MainBoardProtocol's default plan.
        MainBoardCommand.OpenDeviceDoor -> CommandPlan.repeated(repeatedDoorCommands())
        else -> super.plan(command)
    }

    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        // The spring format is parsed only when parseLight returns null, so a reply both parsers
        // accept is read as light data.
        return S427Parser.parseLight(hexData) ?: S427Parser.parseSpring(hexData)
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        return S427Parser.parseVersion(hexData)
    }

    override fun parseLight(hexData: String?): Int = -1

    private fun repeatedDoorCommands(): List<String> {
        // Three pairs of openLock(1) then openLock(0), giving Relay1 values 1, 2, 1, 2, 1, 2; the
        // capacity of 6 matches that count.
        return buildList(6) {
            repeat(3) {
                add(S427CommandBuilder.openLock(1))
                add(S427CommandBuilder.openLock(0))
            }
        }
    }
}
