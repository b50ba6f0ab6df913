/*
 * Adapts the step-motor board to MainBoardProtocol. Opening a channel becomes a queued polling
 * plan that polls until completion within 7000 ms. Reading the spring reuses the heartbeat frame
 * and treats replies as a stream of states. Other commands fall back to the interface default
 * plan, and encode produces nothing for them. Light, version and temperature parsing are
 * unsupported and return -1 or null.
 */
package com.syravio.temon_mainboard.boards.step_motor.protocol

import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.model.ComDataBean

internal class StepMotorProtocol : MainBoardProtocol {
    /**
     * ReadSpring sends the heartbeat as its poll frame, so spring state is read from heartbeat
     * replies.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> pollingVendPlan(command.channel)
        is MainBoardCommand.ReadSpring -> CommandPlan.single(StepMotorCommandBuilder.heartbeat()).copy(
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.STREAM_STATE,
        )
        else -> super.plan(command)
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.weak(
        frames = listOf(StepMotorCommandBuilder.heartbeat()),
    )

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> maybe(StepMotorCommandBuilder.openChannel(command.channel))
        is MainBoardCommand.ReadSpring -> single(StepMotorCommandBuilder.heartbeat())
        else -> emptyList()
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        StepMotorParser.parseSpring(hexData)

    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseOpenResult(hexData: String?): Int = StepMotorParser.parseOpenResult(hexData)

    /**
     * The verify plan holds a single frame, so any step other than 0 fails.
     */
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && StepMotorParser.isHeartbeatResponse(hexData)

    /**
     * Invalid channel text such as "0" or "256" makes openChannel return null, which yields an
     * unsupported plan instead of a frame.
     */
    private fun pollingVendPlan(channel: String): CommandPlan =
        StepMotorCommandBuilder.openChannel(channel)?.let { command ->
            CommandPlan.single(command).copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                timeoutMs = 7000L,
            )
        } ?: CommandPlan.unsupported()

    private fun single(command: String): List<String> = listOf(command)

    /**
     * A null frame becomes an empty list, so encoding an invalid channel sends nothing.
     */
    private fun maybe(command: String?): List<String> = command?.let { listOf(it) }.orEmpty()
}
