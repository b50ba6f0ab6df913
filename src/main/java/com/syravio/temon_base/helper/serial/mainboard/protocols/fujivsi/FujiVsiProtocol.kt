/*
 * FujiVsiProtocol turns main-board commands into frames from FujiVsiCommandBuilder and reads
 * replies through FujiVsiParser. Only channel opening and channel queries are mapped. The encode
 * method returns these frames directly, while plan wraps the same frames in queued,
 * poll-until-complete plans with their own timeouts. Version, temperature and light are not
 * supported and give null or -1. Local connection is checked by sending an ack and accepting a
 * poll as the first reply.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujivsi

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

class FujiVsiProtocol : MainBoardProtocol {
    /**
     * A null from the builder, such as for a channel that is not a number, becomes an empty list,
     * and any other command also gives no frames.
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> maybe(FujiVsiCommandBuilder.openChannel(command.channel, command.price.toProtocolPrice(), command.payType))
        is MainBoardCommand.ReadSpring -> maybe(FujiVsiCommandBuilder.queryChannel(command.channel))
        else -> emptyList()
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = FujiVsiParser.parseSpring(hexData)
    /**
     * The open result is read from the same status as a spring query, and falls back to -1 when
     * parsing gives null.
     */
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.channelResult ?: -1
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null
    override fun parseLight(hexData: String?): Int = -1
    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(FujiVsiCommandBuilder.ack()))

    /**
     * Only the reply to the first step (step 0) can succeed, and it must be a poll frame.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && FujiVsiParser.isPoll(hexData)

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    /**
     * Commands this protocol does not queue fall through to the default plan of the interface.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> queuedVendPlan(command)
        is MainBoardCommand.ReadSpring -> queuedQueryPlan(command.channel)
        else -> super.plan(command)
    }

    private fun queuedVendPlan(command: MainBoardCommand.OpenChannel): CommandPlan =
        FujiVsiCommandBuilder.openChannel(
            channel = command.channel,
            price = command.price.toProtocolPrice(),
            payType = command.payType
        )?.let {
            // A vend waits up to 30000 ms while polling, much longer than the 2000 ms allowed for
            // a query.
            CommandPlan.single(it).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                timeoutMs = 30000L
            )
        } ?: CommandPlan.unsupported()

    private fun queuedQueryPlan(channel: String): CommandPlan =
        FujiVsiCommandBuilder.queryChannel(channel)?.let {
            CommandPlan.single(it).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                timeoutMs = 2000L
            )
        } ?: CommandPlan.unsupported()

    /**
     * Wraps a single frame in a list, or returns an empty list for null.
     */
    private fun maybe(command: String?): List<String> = command?.let(::listOf) ?: emptyList()

    /**
     * Clamps the price into an unsigned 16-bit range, so 70000 becomes 65535 and -5 becomes 0.
     */
    private fun Long.toProtocolPrice(): Int = coerceIn(0L, 65535L).toInt()
}
