/*
 * Adapts the frame builder and parser to MainBoardProtocol, supporting only the OpenChannel
 * command. encode and plan each build their frame with a fresh value from timestampProvider. plan
 * returns a single-command plan with SendMode.QUEUED_POLLING, ResponseMode.STREAM_STATE and an
 * 8-second timeout. Responses go through DidaParser, using the command context's board capacity
 * when one is given. The light, temperature and version parsers always return -1 or null.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dida

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext
import com.syravio.temon_base.helper.serial.mainboard.core.validBoardCapacityOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 滴答底板协议。
 *
 * 默认时间戳取系统当前时间。
 */
class DidaProtocol(
    private val timestampProvider: () -> String = { currentTimestamp() }
) : MainBoardProtocol {

    // A channel the builder rejects yields an empty list rather than a null entry, and other
    // commands are not encoded.
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> maybe(
            DidaCommandBuilder.openChannel(
                command.channel,
                timestampProvider(),
                command.boardCapacity
            )
        )
        else -> emptyList()
    }

    override fun isValidPassiveFrame(hexData: String?): Boolean = DidaParser.isValidFrame(hexData)

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> streamVendPlan(command.channel, command.boardCapacity)
        else -> super.plan(command)
    }
    // A capacity rejected by validBoardCapacityOrNull falls back to 100 per board. This is the
    // same divisor the builder uses when given no valid capacity.
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        DidaParser.parseSpring(hexData, context.boardCapacity.validBoardCapacityOrNull() ?: DEFAULT_BOARD_MAX_AISLE_COUNT)

    override fun switchVerifyPlan() = SwitchVerifyPlan.passive()

    private fun maybe(command: String?): List<String> = command?.let(::listOf).orEmpty()

    /**
     * 滴答底板出货命令不是普通“发送后等一次回复”的协议，响应按状态流接收。
     */
    private fun streamVendPlan(channel: String, boardCapacity: Int = 0): CommandPlan {
        // The builder replaces a boardCapacity of 0 with 100. An invalid channel or timestamp
        // turns the plan into unsupported.
        val command = DidaCommandBuilder.openChannel(channel, timestampProvider(), boardCapacity)
            ?: return CommandPlan.unsupported()
        return CommandPlan.single(command).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = 8_000L
        )
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = DidaParser.parseSpring(hexData)

    // -1 means the frame failed the checks or is not one of the three recognised response frames.
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.channelResult ?: -1

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    companion object {
        @Deprecated(
            "Use VendCommandContext.boardCapacity by default."
        )
        private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

        /**
         * The yyyyMMddHHmmss pattern gives the 14 digits the builder requires.
         */
        fun currentTimestamp(): String =
            SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
    }
}
