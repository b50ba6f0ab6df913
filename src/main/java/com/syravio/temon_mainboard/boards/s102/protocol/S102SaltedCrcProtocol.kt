package com.syravio.temon_mainboard.boards.s102.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.model.ComDataBean

class S102SaltedCrcProtocol : MainBoardProtocol {
    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            MainBoardCommand.ReadVersion -> single(S102SaltedCrcCommandBuilder.readVersion())
            // Restart has no frame in this protocol, so the empty list means nothing is sent.
            MainBoardCommand.Restart -> emptyList()
            is MainBoardCommand.OpenChannel -> {
                // chType 2 selects motor type 0, and every other value selects 3.
                val chType = if (command.chType == 2) 0 else 3
                // An unresolved channel yields an empty list rather than a null entry.
                singleOrEmpty(
                    S102SaltedCrcCommandBuilder.openChannel(
                        command.channel,
                        chType,
                        command.lightType
                    )
                )
            }

            is MainBoardCommand.ReadSpring -> singleOrEmpty(S102SaltedCrcCommandBuilder.readSpring(command.channel))
            // Encoding the door command flattens all six frames into one list. plan() wraps the
            // same list as a repeated plan.
            MainBoardCommand.OpenDeviceDoor -> repeatedDoorCommands()
            is MainBoardCommand.OpenSwitch -> single(
                S102SaltedCrcCommandBuilder.openSwitch(command.switchIndex, command.type)
            )

            // Lock commands reuse switch 5, with type 1 for OpenLock and 0 for CloseLock.
            is MainBoardCommand.OpenLock -> single(S102SaltedCrcCommandBuilder.openSwitch(5, 1))
            is MainBoardCommand.CloseLock -> single(S102SaltedCrcCommandBuilder.openSwitch(5, 0))
            MainBoardCommand.LightOpen -> single(S102SaltedCrcCommandBuilder.lightOpen())
            MainBoardCommand.LightRead -> single(S102SaltedCrcCommandBuilder.lightRead())
            MainBoardCommand.LightClose -> single(S102SaltedCrcCommandBuilder.lightClose())
            MainBoardCommand.ReadTemp -> single(S102SaltedCrcCommandBuilder.readTemp())
            // Commands this board generation has no frame for.
            else -> emptyList()
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        // Only the door command gets a repeated plan. Every other command keeps the interface's
        // default plan.
        if (command != MainBoardCommand.OpenDeviceDoor) return super.plan(command)

        return CommandPlan.repeated(repeatedDoorCommands())
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? {
        return S102Parser.parseVersion(hexData)
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        return S102Parser.parseSpring(hexData)
    }

    override fun parseOpenResult(hexData: String?): Int {
        return S102Parser.parseOpenResult(hexData)
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        return S102Parser.parseTemp(hexData)
    }

    override fun parseLight(hexData: String?): Int {
        return S102Parser.parseLight(hexData)
    }

    // Door opening toggles the lock on and off three times.
    private fun repeatedDoorCommands(): List<String> {
        // Three on/off pairs make six frames, and each pair sends 1 before 0.
        return buildList(6) {
            repeat(3) {
                add(S102SaltedCrcCommandBuilder.openLock(1))
                add(S102SaltedCrcCommandBuilder.openLock(0))
            }
        }
    }

    private fun single(command: String): List<String> {
        return listOf(command)
    }

    private fun singleOrEmpty(command: String?): List<String> {
        return if (command == null) emptyList() else listOf(command)
    }
}
