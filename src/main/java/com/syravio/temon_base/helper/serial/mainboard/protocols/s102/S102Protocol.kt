/*
 * Turns generic main-board commands into hex frame strings for S102 boards, and passes raw board
 * replies to M102SaltedCrcParser. encode maps each command to zero, one or up to six frames built
 * by M102SaltedCrcCommandBuilder, always passing the crcMode fixed at construction. Commands with
 * no S102 frame, and builder calls that return null, both yield an empty list. plan gives only the
 * door-opening sequence a repeated plan and leaves every other command to the interface default.
 * The parse methods add no checks of their own.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol

/**
 * [MainBoardProtocol] for S102 boards. Commands are built by [M102SaltedCrcCommandBuilder]
 * and responses parsed by [M102SaltedCrcParser], both using the configured [crcMode].
 */
class S102Protocol(
    private val crcMode: M102CrcMode = M102CrcMode.PLAIN,
) : MainBoardProtocol {

    /**
     * Address for commands that carry none; OpenSwitch, ReadTempAddress and ReadHumidity use the
     * address inside the command instead.
     */
    private val defaultAddress: Int = 1

    /**
     * An empty result means nothing is sent, whether the command is unsupported here or the
     * builder returned null, so callers must accept empty lists.
     */
    override fun encode(command: MainBoardCommand): List<String> =
        when (command) {
            MainBoardCommand.ReadVersion ->
                single(
                    M102SaltedCrcCommandBuilder.readVersion(
                        defaultAddress = defaultAddress, crcMode = crcMode
                    )
                )

            // Restart has no S102 frame, so encoding it sends nothing.
            MainBoardCommand.Restart ->
                emptyList()

            is MainBoardCommand.OpenChannel ->
                singleOrEmpty(openChannel(command))

            is MainBoardCommand.ReadSpring ->
                singleOrEmpty(
                    M102SaltedCrcCommandBuilder.readSpring(
                        channel = command.channel,
                        boardMaxAisleCount = command.boardCapacity,
                        crcMode = crcMode
                    )
                )

            // Encoded as the same on/off sequence that plan wraps as a repeated plan.
            MainBoardCommand.OpenDeviceDoor ->
                repeatedDoorCommands()

            is MainBoardCommand.OpenSwitch ->
                singleOrEmpty(
                    M102SaltedCrcCommandBuilder.openSwitch(
                        switchIndex = command.switchIndex,
                        type = command.type,
                        defaultAddress = command.address,
                        crcMode = crcMode
                    )
                )

            // Lock open is switch 0 with type 1 at the default address; CloseLock below differs
            // only in using type 0.
            MainBoardCommand.OpenLock ->
                singleOrEmpty(
                    M102SaltedCrcCommandBuilder.openSwitch(
                        switchIndex = 0,
                        type = 1,
                        defaultAddress = defaultAddress,
                        crcMode = crcMode
                    )
                )

            MainBoardCommand.CloseLock ->
                singleOrEmpty(
                    M102SaltedCrcCommandBuilder.openSwitch(
                        switchIndex = 0,
                        type = 0,
                        defaultAddress = defaultAddress,
                        crcMode = crcMode
                    )
                )

            MainBoardCommand.LightOpen ->
                single(M102SaltedCrcCommandBuilder.lightOpen(defaultAddress = defaultAddress, crcMode = crcMode))

            // No frame is produced here, although parseLight is still implemented for replies.
            MainBoardCommand.LightRead ->
                emptyList()

            MainBoardCommand.LightClose ->
                single(M102SaltedCrcCommandBuilder.lightClose(defaultAddress = defaultAddress, crcMode = crcMode))

            // Always uses the default address; ReadTempAddress below uses the command's own
            // address with the same builder call.
            MainBoardCommand.ReadTemp ->
                single(M102SaltedCrcCommandBuilder.readTemp(defaultAddress = defaultAddress, crcMode = crcMode))

            is MainBoardCommand.ReadTemps ->
                emptyList()

            is MainBoardCommand.ReadTempAddress ->
                single(M102SaltedCrcCommandBuilder.readTemp(defaultAddress = command.address, crcMode = crcMode))

            is MainBoardCommand.ReadHumidity ->
                single(M102SaltedCrcCommandBuilder.readHumidity(defaultAddress = command.address, crcMode = crcMode))

            is MainBoardCommand.ReadAdh815Config,
            is MainBoardCommand.WriteAdh815Config,
            is MainBoardCommand.WriteAdh815RunMode,
            is MainBoardCommand.WriteAdh815Temp,
            is MainBoardCommand.WriteChannelInventories,
            is MainBoardCommand.OpenAdh815MergedChannel,
            ->
                // ADH815 commands are not supported by this board.
                emptyList()
        }

    /**
     * Hex text, possibly null, is forwarded unchanged, and the parser's result, including null, is
     * returned as is.
     */
    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        M102SaltedCrcParser.parseVersion(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        M102SaltedCrcParser.parseTemp(hexData)

    override fun parseHumidity(hexData: String?): ComDataBean.Humidity? =
        M102SaltedCrcParser.parseHumidity(hexData)

    override fun parseLight(hexData: String?): Int =
        M102SaltedCrcParser.parseLight(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        M102SaltedCrcParser.parseSpring(hexData)

    override fun parseOpenResult(hexData: String?): Int =
        M102SaltedCrcParser.parseOpenResult(hexData)

    /**
     * Only OpenDeviceDoor is overridden, so its frames run as a repeated plan; all other commands
     * keep the default planning.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            MainBoardCommand.OpenDeviceDoor ->
                CommandPlan.repeated(repeatedDoorCommands())

            else -> super.plan(command)
        }
    }

    /**
     * The command's m102Config, board capacity and wiring flag go to the builder, and a null
     * result turns into an empty list through singleOrEmpty.
     */
    private fun openChannel(command: MainBoardCommand.OpenChannel): String? =
        M102SaltedCrcCommandBuilder.openChannel(
            channel = command.channel,
            config = command.m102Config,
            boardMaxAisleCount = command.boardCapacity,
            reverseWiring = command.reverseWiring,
            crcMode = crcMode
        )

    // Switch the door lock on and off three times in a row.
    private fun repeatedDoorCommands(): List<String> {
        // Frames are collected in send order, and a null frame from the builder is skipped.
        val commands = mutableListOf<String>()
        // Three rounds of switch 0 type 1 followed by type 0 give up to six frames: on, off, on,
        // off, on, off.
        repeat(3) {
            M102SaltedCrcCommandBuilder.openSwitch(
                switchIndex = 0, type = 1, defaultAddress = defaultAddress, crcMode = crcMode
            )?.let(commands::add)
            M102SaltedCrcCommandBuilder.openSwitch(
                switchIndex = 0, type = 0, defaultAddress = defaultAddress, crcMode = crcMode
            )?.let(commands::add)
        }
        // The list may be shorter than six, or empty if the builder returns null for both types.
        return commands
    }

    private fun single(command: String): List<String> = listOf(command)

    /**
     * Null becomes an empty list and a non-null frame becomes a one-element list.
     */
    private fun singleOrEmpty(command: String?): List<String> =
        command?.let(::single).orEmpty()
}
