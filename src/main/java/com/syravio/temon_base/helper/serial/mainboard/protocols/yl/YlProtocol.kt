/*
 * Adapts the YL board to the shared main-board protocol. Only open-channel and read-spring
 * commands are encoded, each as one frame routed to the port of the board that owns the channel.
 * Opening a channel is queued and polled until complete, while reading a spring streams state from
 * the selected port. Replies to both are decoded through YlParser. Version, temperature and light
 * are not read from this board.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.yl

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

class YlProtocol : MainBoardProtocol {

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> maybe(YlCommandBuilder.openChannel(command.channel))
        is MainBoardCommand.ReadSpring -> maybe(YlCommandBuilder.readSpring(command.channel))
        else -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> queuedPlan(command.channel)
        is MainBoardCommand.ReadSpring -> streamPlan(command.channel)
        else -> super.plan(command)
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        // Reads channel 1 and accepts any reply that passes the YL frame check.
        return SwitchVerifyPlan.weak(maybe(YlCommandBuilder.readSpring("1")))
    }

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        // Only the first step is checked, since the verify plan sends a single read frame.
        return step == 0 && YlParser.isValidFrame(hexData)
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseLight(hexData: String?): Int = -1

    /**
     * The open result reuses the spring status mapping; a frame that fails the check gives -1.
     */
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.channelResult ?: -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = YlParser.parseSpring(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    private fun queuedPlan(channel: String): CommandPlan {
        // An invalid channel gives an unsupported plan instead of a frame.
        val frame = YlCommandBuilder.openChannel(channel) ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(frame, portRole(channel))),
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE
        )
    }

    private fun streamPlan(channel: String): CommandPlan {
        val frame = YlCommandBuilder.readSpring(channel) ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(frame, portRole(channel))),
            sendMode = SendMode.PORT_SELECTED,
            responseMode = ResponseMode.STREAM_STATE
        )
    }

    private fun portRole(channel: String): PortRole {
        // Channels on boards 2 and 3 go to the secondary and tertiary ports. Board 1 and
        // out-of-range channels go to the main port.
        return when (YlCommandBuilder.boardIndex(channel)) {
            2 -> PortRole.SECONDARY
            3 -> PortRole.TERTIARY
            else -> PortRole.MAIN
        }
    }

    /**
     * Wraps a nullable frame as a list of zero or one elements.
     */
    private fun maybe(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()
}
