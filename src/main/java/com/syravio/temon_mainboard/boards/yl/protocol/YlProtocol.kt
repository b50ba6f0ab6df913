/*
 * Adapts the YL command builder and parser to the MainBoardProtocol interface. Only opening a
 * channel and reading its spring are encoded, and each becomes one frame sent to the port of the
 * board that owns the channel. Opening is queued and polled until complete, while reading is sent
 * on the selected port as a state stream. Light, version and temperature replies are not parsed
 * and return -1 or null.
 */
package com.syravio.temon_mainboard.boards.yl.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.model.ComDataBean

class YlProtocol : MainBoardProtocol {

    override fun encode(command: MainBoardCommand): List<String> {
        val frame = when (command) {
            is MainBoardCommand.OpenChannel -> YlCommandBuilder.openChannel(command.channel)
            is MainBoardCommand.ReadSpring -> YlCommandBuilder.readSpring(command.channel)
            else -> null
        }
        // An invalid channel or any other command yields an empty list rather than null.
        return frame?.let { listOf(it) }.orEmpty()
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> queuedPlan(command.channel)
            is MainBoardCommand.ReadSpring -> streamPlan(command.channel)
            else -> super.plan(command)
        }
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        YlParser.parseSpring(hexData)

    /**
     * Gives -1 when the frame fails the parser's checks, otherwise its third byte.
     */
    override fun parseOpenResult(hexData: String?): Int =
        parseSpring(hexData)?.protocolCode ?: -1

    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        // Probes with a spring read of channel 1, which encodes to AA52313000000053AC.
        val commands = YlCommandBuilder.readSpring("1")?.let { listOf(it) }.orEmpty()
        return SwitchVerifyPlan.weak(commands)
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && YlParser.isValidFrame(hexData)

    private fun queuedPlan(channel: String): CommandPlan {
        // A channel the builder cannot parse becomes an unsupported plan instead of a frame.
        val command = YlCommandBuilder.openChannel(channel) ?: return CommandPlan.unsupported()
        return CommandPlan(
            listOf(FrameToSend(command, portRole(channel))),
            SendMode.QUEUED_POLLING,
            ResponseMode.POLL_UNTIL_COMPLETE
        )
    }

    private fun streamPlan(channel: String): CommandPlan {
        val command = YlCommandBuilder.readSpring(channel) ?: return CommandPlan.unsupported()
        return CommandPlan(
            listOf(FrameToSend(command, portRole(channel))),
            SendMode.PORT_SELECTED,
            ResponseMode.STREAM_STATE
        )
    }

    private fun portRole(channel: String): PortRole =
        when (YlCommandBuilder.boardIndex(channel)) {
            2 -> PortRole.SECONDARY
            3 -> PortRole.TERTIARY
            else -> PortRole.MAIN
        }
}
