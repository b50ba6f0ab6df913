/*
 * Adapts the step-motor builder and parser to the MainBoardProtocol interface. encode returns the
 * raw frames, while plan wraps the same frames with send mode, response mode and timeout. Only
 * OpenChannel and ReadSpring produce frames. Other commands encode to an empty list and use the
 * interface's default plan. Light, temperature and version parsing are not supported here and
 * return -1 or null. Switch verification sends one heartbeat and accepts it only if the reply is a
 * heartbeat response.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.stepmotor

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

class StepMotorProtocol : MainBoardProtocol {
    /**
     * A null frame, as openChannel returns for an invalid channel, becomes an empty list instead
     * of a list holding null.
     */
    private fun single(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()

    override fun encode(command: MainBoardCommand): List<String> {
        return when (command) {
            is MainBoardCommand.OpenChannel -> single(StepMotorCommandBuilder.openChannel(command.channel))
            is MainBoardCommand.ReadSpring -> single(StepMotorCommandBuilder.heartbeat())
            else -> emptyList()
        }
    }

    /**
     * ReadSpring sends a heartbeat and reads the streamed state that parseSpring decodes. The
     * heartbeat itself carries no channel.
     */
    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> pollingVendPlan(command.channel)
            is MainBoardCommand.ReadSpring -> CommandPlan.single(StepMotorCommandBuilder.heartbeat())
                .copy(
                    sendMode = SendMode.QUEUED_POLLING,
                    responseMode = ResponseMode.STREAM_STATE
                )
            else -> super.plan(command)
        }
    }

    private fun pollingVendPlan(channel: String): CommandPlan {
        // An invalid channel gives an unsupported plan instead of a plan with no frame.
        val command = StepMotorCommandBuilder.openChannel(channel) ?: return CommandPlan.unsupported()
        // Vends are queued and polled until complete, with a timeout of 7000 ms.
        return CommandPlan.single(command).copy(sendMode = SendMode.QUEUED_POLLING, responseMode = ResponseMode.POLL_UNTIL_COMPLETE, timeoutMs = 7000L)
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = StepMotorParser.parseSpring(hexData)

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseOpenResult(hexData: String?): Int = StepMotorParser.parseOpenResult(hexData)

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.weak(
        listOf(StepMotorCommandBuilder.heartbeat())
    )

    /**
     * The verify plan has one frame, so only step 0 can succeed and any other step returns false.
     */
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean {
        return when (step) {
            0 -> StepMotorParser.isHeartbeatResponse(hexData)
            else -> false
        }
    }
}
