/*
 * Adapts the Dida board to MainBoardProtocol, where OpenChannel is the only command that gets
 * frames or its own plan, each built by DidaCommandBuilder.openChannel with a fresh timestamp.
 * Other commands get no frames and the interface's default plan. DidaParser checks and decodes
 * incoming frames. Version, temperature and light are not parsed, and the open result is read back
 * from the spring status.
 */
package com.syravio.temon_mainboard.boards.dida.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.core.validBoardCapacityOrNull
import com.syravio.temon_mainboard.model.ComDataBean
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DidaProtocol(
    private val timestampProvider: () -> String = { currentTimestamp() }
) : MainBoardProtocol {

    // Turns a nullable frame into a one-element list, or into an empty list when the builder
    // returned null.
    private fun String?.maybe(): List<String> = this?.let(::listOf).orEmpty()

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel ->
            DidaCommandBuilder.openChannel(
                command.channel,
                timestampProvider(),
                command.boardCapacity
            ).maybe()
        else -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> streamVendPlan(command.channel, command.boardCapacity)
        else -> super.plan(command)
    }

    override fun isValidPassiveFrame(hexData: String?): Boolean = DidaParser.isValidFrame(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        DidaParser.parseSpring(hexData)

    // If the context's board capacity is not valid, DEFAULT_BOARD_MAX_AISLE_COUNT is used, so the
    // parser always receives a capacity.
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        DidaParser.parseSpring(
            hexData,
            context.boardCapacity.validBoardCapacityOrNull() ?: DEFAULT_BOARD_MAX_AISLE_COUNT
        )

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseLight(hexData: String?): Int = -1

    // Returns the spring status's protocol code, or -1 when the frame does not parse or carries no
    // code.
    override fun parseOpenResult(hexData: String?): Int =
        parseSpring(hexData)?.protocolCode ?: -1

    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.passive()

    private fun streamVendPlan(channel: String?, boardCapacity: Int = 0): CommandPlan {
        // A null channel and a null frame from the builder both give an unsupported plan, never a
        // plan without a frame.
        val command = DidaCommandBuilder.openChannel(channel ?: return CommandPlan.unsupported(), timestampProvider(), boardCapacity)
            ?: return CommandPlan.unsupported()
        // The single frame is sent by queued polling, and the board answers with a stream of
        // states, with up to 8000 ms allowed.
        return CommandPlan.single(command).copy(
            timeoutMs = 8000L,
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.STREAM_STATE
        )
    }

    private companion object {
        // Used when the vend context carries no valid board capacity.
        private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

        /**
         * Formats the current time in the default locale as fourteen digits, running from year
         * down to second.
         */
        fun currentTimestamp(): String {
            val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            return formatter.format(Date())
        }
    }
}
