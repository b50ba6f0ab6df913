/*
 * Maps generic MainBoardCommand values to M101J hex frames built by M101JCommandBuilder, and hands
 * all response parsing to M101JParser. Results are lists, so one command can yield no frame, one
 * frame, or one frame per lock index. Commands this board path does not build, and inputs the
 * builder rejects, produce an empty list.
 */
package com.syravio.temon_mainboard.boards.m101j.protocol

import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.SwitchVerifyPlan

class M101JProtocol : MainBoardProtocol {
    /**
     * resolveAddress(null) yields the builder's default address 1. Every frame without an address
     * of its own uses it.
     */
    private val defaultAddress: Int = M101JCommandBuilder.resolveAddress(null)

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> single(M101JCommandBuilder.readVersion(defaultAddress))
        is MainBoardCommand.OpenChannel -> {
            // A runMode of 0 or below falls back to chType.
            val baseRunMode = if (command.runMode > 0) command.runMode else command.chType
            // The board address comes from the channel number and boardCapacity, not from
            // defaultAddress. A rejected channel or light type gives an empty list.
            maybe(M101JCommandBuilder.openChannel(
                command.channel,
                baseRunMode,
                command.lightType,
                command.reverseWiring,
                command.boardCapacity
            ))
        }
        is MainBoardCommand.ReadSpring -> single(M101JCommandBuilder.readSpring(defaultAddress))
        is MainBoardCommand.OpenSwitch -> maybe(
            M101JCommandBuilder.openSwitch(command.switchIndex, command.type, command.address)
        )
        is MainBoardCommand.OpenLock -> lockCommands(command.switchIndexes, type = 1)
        is MainBoardCommand.CloseLock -> lockCommands(command.switchIndexes, type = 0)
        MainBoardCommand.LightOpen -> single(M101JCommandBuilder.lightOpen(defaultAddress))
        MainBoardCommand.LightClose -> single(M101JCommandBuilder.lightClose(defaultAddress))
        MainBoardCommand.ReadTemp -> single(M101JCommandBuilder.readTemp(defaultAddress))
        is MainBoardCommand.ReadTempAddress -> single(M101JCommandBuilder.readTemp(command.address))
        MainBoardCommand.CloseMachineDoor,
        MainBoardCommand.LightRead,
        MainBoardCommand.OpenDeviceDoor,
        MainBoardCommand.OpenMachineDoor,
        MainBoardCommand.Restart,
        is MainBoardCommand.ReadAdh815Config,
        is MainBoardCommand.ReadHumidity,
        is MainBoardCommand.ReadTemps,
        is MainBoardCommand.OpenAdh815MergedChannel,
        is MainBoardCommand.WriteAdh815Config,
        is MainBoardCommand.WriteAdh815RunMode,
        is MainBoardCommand.WriteAdh815Temp,
        is MainBoardCommand.WriteChannelInventories,
        is MainBoardCommand.WriteChannelPrices ->
            emptyList()
    }

    override fun parseSpring(hexData: String?) = M101JParser.parseSpring(hexData)

    override fun parseTemp(hexData: String?) = M101JParser.parseTemp(hexData)

    override fun parseOpenResult(hexData: String?) = M101JParser.parseOpenResult(hexData)

    override fun parseLight(hexData: String?) = M101JParser.parseLight(hexData)

    override fun parseVersion(hexData: String?) = M101JParser.parseVersion(hexData)

    /**
     * Only step 0 can succeed, and only when the reply parses as a version.
     */
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && M101JParser.parseVersion(hexData) != null

    /**
     * The plan holds a single read-spring frame, which is the same frame readVersion builds.
     */
    override fun switchVerifyPlan() = SwitchVerifyPlan.weak(
        listOf(M101JCommandBuilder.readSpring(defaultAddress))
    )

    private fun single(command: String): List<String> = listOf(command)

    /**
     * A null frame from the builder becomes an empty list, so nothing is sent.
     */
    private fun maybe(command: String?): List<String> = command?.let { single(it) } ?: emptyList()

    /**
     * Indexes are sent in ascending order. Any outside 0..6 are dropped because openSwitch returns
     * null for them, so the list can be shorter than the set or empty.
     */
    private fun lockCommands(switchIndexes: Set<Int>, type: Int): List<String> =
        switchIndexes.sorted().mapNotNull { index ->
            M101JCommandBuilder.openSwitch(index, type, defaultAddress)
        }
}
