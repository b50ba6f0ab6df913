package com.syravio.temon_base.helper.serial.mainboard.protocols.s427

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.boards.s427.protocol.S427Parser

/**
 * MQ_427 (ASCII) for the COMHelper stack (BoardRegistry's "s427" profile), written from that
 * caller: frames from this stack's S427CommandBuilder, replies read by the shared S427Parser
 * (ChannelopenStatus -> channelResult, sensor -> lightResult).
 */
class S427Protocol : MainBoardProtocol {
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> listOfNotNull(S427CommandBuilder.openChannel(command.channel))
        is MainBoardCommand.ReadSpring -> listOfNotNull(S427CommandBuilder.readSpring(command.channel, command.lightType))
        MainBoardCommand.ReadVersion -> listOf(S427CommandBuilder.readVersion())
        MainBoardCommand.Restart -> listOf(S427CommandBuilder.restart())
        MainBoardCommand.OpenDeviceDoor -> repeatedDoorCommands()
        else -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        MainBoardCommand.OpenDeviceDoor -> CommandPlan.repeated(repeatedDoorCommands())
        else -> super.plan(command)
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        S427Parser.parseVersion(hexData)?.let { parsed ->
            ComDataBean.Version().apply {
                Version = parsed.Version
                Testmode = parsed.Testmode
            }
        }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        S427Parser.parseLight(hexData)?.let { light ->
            return ComDataBean.DataStatus().apply { lightResult = light.protocolDetectionCode ?: 0 }
        }
        return S427Parser.parseSpring(hexData)?.let { spring ->
            ComDataBean.DataStatus().apply { channelResult = spring.protocolCode ?: 0 }
        }
    }

    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    // Three rounds of relay value 1 then 0 (sent as 2).
    private fun repeatedDoorCommands(): List<String> = buildList(6) {
        repeat(3) {
            add(S427CommandBuilder.openLock(1))
            add(S427CommandBuilder.openLock(0))
        }
    }
}
