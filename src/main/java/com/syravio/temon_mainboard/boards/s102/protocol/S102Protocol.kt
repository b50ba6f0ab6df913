/*
 * Adapts MainBoardProtocol to S102 boards. encode maps each MainBoardCommand to hex command
 * strings built by M102SaltedCrcCommandBuilder, and every parse method passes its response to
 * M102SaltedCrcParser. Both sides use the crcMode chosen at construction, so a request and its
 * reply are checked under the same CRC mode. A command the board has no encoding for becomes an
 * empty list, and nothing is sent. plan treats the door commands specially and leaves every other
 * command to the interface default.
 */
package com.syravio.temon_mainboard.boards.s102.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * S102 主板协议：命令由 M102SaltedCrcCommandBuilder 编码，响应由 M102SaltedCrcParser
 * 按所选 CRC 模式解析，其余行为沿用 MainBoardProtocol 的默认实现。
 */
class S102Protocol(private val crcMode: M102CrcMode = M102CrcMode.PLAIN) : MainBoardProtocol {
    /**
     * This when has no else branch, so it must name every command type, and a new MainBoardCommand
     * subtype will not compile until a branch is added here.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        // Version, light, default temperature, door and lock commands all go to the fixed board
        // address 1.
        MainBoardCommand.ReadVersion -> single(M102SaltedCrcCommandBuilder.readVersion(defaultAddress, crcMode))
        // Restart, CloseMachineDoor, LightRead, ReadTemps and the Adh815, price and inventory
        // commands all encode to nothing.
        MainBoardCommand.Restart -> emptyList()
        is MainBoardCommand.OpenChannel -> singleOrEmpty(openChannel(command))
        is MainBoardCommand.ReadSpring -> singleOrEmpty(
            M102SaltedCrcCommandBuilder.readSpring(command.channel, command.boardCapacity, crcMode),
        )
        // A door opens through a switch command, using switch 0 for the device door and switch 4
        // for the machine door.
        MainBoardCommand.OpenDeviceDoor -> repeatedDoorCommands(doorIndexDevice)
        MainBoardCommand.OpenMachineDoor -> repeatedDoorCommands(doorIndexMachine)
        MainBoardCommand.CloseMachineDoor -> emptyList()
        is MainBoardCommand.OpenSwitch -> singleOrEmpty(
            M102SaltedCrcCommandBuilder.openSwitch(command.switchIndex, command.type, command.address, crcMode),
        )
        is MainBoardCommand.OpenLock -> lockCommands(command.switchIndexes, 1)
        is MainBoardCommand.CloseLock -> lockCommands(command.switchIndexes, 0)
        MainBoardCommand.LightOpen -> single(M102SaltedCrcCommandBuilder.lightOpen(defaultAddress, crcMode))
        MainBoardCommand.LightRead -> emptyList()
        MainBoardCommand.LightClose -> single(M102SaltedCrcCommandBuilder.lightClose(defaultAddress, crcMode))
        MainBoardCommand.ReadTemp -> single(M102SaltedCrcCommandBuilder.readTemp(defaultAddress, crcMode))
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> single(M102SaltedCrcCommandBuilder.readTemp(command.address, crcMode))
        is MainBoardCommand.ReadHumidity -> single(M102SaltedCrcCommandBuilder.readHumidity(command.address, crcMode))
        is MainBoardCommand.ReadAdh815Config,
        is MainBoardCommand.WriteAdh815Config,
        is MainBoardCommand.WriteAdh815RunMode,
        is MainBoardCommand.WriteAdh815Temp,
        is MainBoardCommand.WriteChannelPrices,
        is MainBoardCommand.WriteChannelInventories,
        is MainBoardCommand.OpenAdh815MergedChannel,
        -> emptyList()
    }

    /**
     * Only the three door commands get a custom plan, and every other command falls through to
     * super.plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        // The repeated plan carries the same open/close sequence that encode produces, which is up
        // to six strings.
        MainBoardCommand.OpenDeviceDoor -> CommandPlan.repeated(repeatedDoorCommands(doorIndexDevice))
        MainBoardCommand.OpenMachineDoor -> CommandPlan.repeated(repeatedDoorCommands(doorIndexMachine))
        // Marking this command unsupported matches the empty list that encode returns for it.
        MainBoardCommand.CloseMachineDoor -> CommandPlan.unsupported()
        else -> super.plan(command)
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        M102SaltedCrcParser.parseVersion(hexData, crcMode)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        M102SaltedCrcParser.parseSpring(hexData, crcMode)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        M102SaltedCrcParser.parseTemp(hexData, crcMode)

    override fun parseHumidity(hexData: String?): ComDataBean.Humidity? =
        M102SaltedCrcParser.parseHumidity(hexData, crcMode)

    override fun parseOpenResult(hexData: String?): Int =
        M102SaltedCrcParser.parseOpenResult(hexData, crcMode)

    override fun parseLight(hexData: String?): Int =
        M102SaltedCrcParser.parseLight(hexData, crcMode)

    private fun openChannel(command: MainBoardCommand.OpenChannel): String? =
        M102SaltedCrcCommandBuilder.openChannel(
            command.channel,
            command.m102Config,
            command.boardCapacity,
            crcMode,
        )

    /**
     * Each pass adds an open command (type 1) and then a close command (type 0) for the same
     * switch. Any null result from the builder is skipped, so the list can hold fewer than six
     * entries.
     */
    private fun repeatedDoorCommands(doorNumber: Int): List<String> =
        buildList {
            // Three open/close pairs for the selected door.
            repeat(3) {
                M102SaltedCrcCommandBuilder.openSwitch(doorNumber, 1, defaultAddress, crcMode)?.let(::add)
                M102SaltedCrcCommandBuilder.openSwitch(doorNumber, 0, defaultAddress, crcMode)?.let(::add)
            }
        }

    /**
     * Sorting sends the commands in ascending switch order whatever the Set's iteration order. An
     * empty set yields no commands, and type 1 opens while type 0 closes.
     */
    private fun lockCommands(switchIndexes: Set<Int>, type: Int): List<String> =
        switchIndexes.sorted().mapNotNull { M102SaltedCrcCommandBuilder.openSwitch(it, type, defaultAddress, crcMode) }

    private fun single(command: String): List<String> = listOf(command)

    /**
     * A null command from the builder becomes an empty list, so nothing is sent for a channel or
     * switch it rejects.
     */
    private fun singleOrEmpty(command: String?): List<String> = command?.let(::single).orEmpty()

    private companion object {
        const val defaultAddress = 1
        const val doorIndexDevice = 0
        const val doorIndexMachine = 4
    }
}
