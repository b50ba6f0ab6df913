/*
 * Turns OpenChannel commands into a one-frame CommandPlan whose token FujiStdCommandRuntime parses
 * and sends through the SDK; every other command is unsupported. No raw frames are encoded, and
 * the parse methods return null or -1 for any input, with no switch-verify plan.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujistd

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

/**
 * 富士标准协议。
 * 实际发命令由 SDK runtime 执行。
 */
class FujiStdProtocol : MainBoardProtocol {
    override fun plan(command: MainBoardCommand): CommandPlan =
        when (command) {
            is MainBoardCommand.OpenChannel -> sdkVendPlan(command)
            else -> CommandPlan.unsupported()
        }

    /**
     * Empty because the plan token is not serial data.
     */
    override fun encode(command: MainBoardCommand): List<String> = emptyList()

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = null
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = null
    override fun parseLight(hexData: String?): Int = -1
    override fun parseOpenResult(hexData: String?): Int = -1
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.unsupported()

    /**
     * The channel is trimmed before parsing: " 7 " becomes 7 and yields
     * "FUJI_STD_VEND:7:<payType>", while "0" or "abc" is unsupported. These ranges match
     * parseVendCommand, so a built plan passes the runtime's token check.
     */
    private fun sdkVendPlan(command: MainBoardCommand.OpenChannel): CommandPlan {
        val channel = command.channel.trim().toIntOrNull()?.takeIf { it in 1..255 }
            ?: return CommandPlan.unsupported()
        if (command.payType !in 0..255) return CommandPlan.unsupported()

        return CommandPlan(
            frames = listOf(
                FrameToSend(
                    hex = "FUJI_STD_VEND:$channel:${command.payType}",
                    portRole = PortRole.CUSTOM
                )
            ),
            sendMode = SendMode.PORT_SELECTED,
            responseMode = ResponseMode.STREAM_STATE,
            timeoutMs = VEND_TIMEOUT_MS
        )
    }

    private companion object {
        /**
         * 45 seconds, used both as the runtime timeout and as the SDK vend timeout.
         */
        const val VEND_TIMEOUT_MS = 45_000L
    }
}
