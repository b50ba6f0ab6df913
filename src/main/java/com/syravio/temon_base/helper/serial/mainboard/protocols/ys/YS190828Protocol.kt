package com.syravio.temon_base.helper.serial.mainboard.protocols.ys

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

/**
 * YS_TCN_190828 for the COMHelper stack (BoardRegistry's "ys" profile), written from its caller
 * on this stack's YS190828CommandBuilder/YS190828Parser: opens and reads are queued and polled.
 */
class YS190828Protocol : MainBoardProtocol {
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> listOfNotNull(YS190828CommandBuilder.openChannel(command.channel))
        is MainBoardCommand.ReadSpring -> listOf(YS190828CommandBuilder.readSpring())
        else -> emptyList()
    }

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel, is MainBoardCommand.ReadSpring -> {
            val frames = encode(command)
            if (frames.isEmpty()) CommandPlan.unsupported()
            else CommandPlan.frames(frames).copy(sendMode = SendMode.QUEUED_POLLING, responseMode = ResponseMode.POLL_UNTIL_COMPLETE)
        }
        else -> super.plan(command)
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.weak(listOf(YS190828CommandBuilder.readSpring()))

    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && YS190828Parser.isValidFrame(hexData)

    override fun isValidPassiveFrame(hexData: String?): Boolean = YS190828Parser.isValidFrame(hexData)

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = YS190828Parser.parseSpring(hexData)

    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.channelResult ?: -1

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null
}
