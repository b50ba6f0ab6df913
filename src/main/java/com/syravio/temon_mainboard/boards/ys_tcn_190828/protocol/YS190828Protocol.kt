/*
 * Adapts this board to the mainboard protocol interface. Only channel opening and status reads
 * produce frames. Both are sent as queued polling commands that repeat until the board reports
 * completion. Status replies go through the parser, which also serves as the local connection
 * check. Light, temperature and version are not supported and answer -1 or null.
 */
package com.syravio.temon_mainboard.boards.ys_tcn_190828.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.model.ComDataBean

class YS190828Protocol : MainBoardProtocol {
    /**
     * Invalid channels and unsupported commands give an empty list rather than an error.
     */
    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> maybe(YS190828CommandBuilder.openChannel(command.channel))
            is MainBoardCommand.ReadSpring -> single(YS190828CommandBuilder.readSpring())
            else -> emptyList()
        }
    }

    /**
     * An invalid channel gives an unsupported plan; commands other than the two handled here fall
     * back to the interface's default plan.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> queuedPlan(command.channel)
            is MainBoardCommand.ReadSpring -> CommandPlan.single(YS190828CommandBuilder.readSpring()).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE
            )
            else -> super.plan(command)
        }
    }

    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(YS190828CommandBuilder.readSpring()))

    /**
     * Only the first and single step of the weak plan counts, and it passes on any well-formed
     * status frame, whatever its contents.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && YS190828Parser.isValidFrame(hexData)

    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.passive()

    override fun parseLight(hexData: String?): Int = -1

    /**
     * Returns the board code from byte 9, or -1 when the frame fails the length, header or CRC
     * check.
     */
    override fun parseOpenResult(hexData: String?): Int =
        parseSpring(hexData)?.protocolCode ?: -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = YS190828Parser.parseSpring(hexData)
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    private fun single(command: String): List<String> = listOf(command)
    private fun maybe(command: String?): List<String> = command?.let(::single) ?: emptyList()
    private fun queuedPlan(channel: String): CommandPlan {
        val command = YS190828CommandBuilder.openChannel(channel) ?: return CommandPlan.unsupported()
        return CommandPlan.single(command).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE
        )
    }
}
