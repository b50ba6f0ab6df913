/*
 * Adapts the green spring builder and parser to the main board protocol interface, turning
 * commands into hex frames or send plans and replies into results. The ship check flag comes from
 * the constructor or from each command's sanitized hardware config, except for temperature and
 * verification frames, which use only the constructor flag. Channel commands route to the main,
 * secondary or tertiary port by board, and channels the builder rejects become empty lists or
 * unsupported plans.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.tcn

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.PortRole
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.TcnHardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

class TcnGreenSpringProtocol(private val shipCheck: Boolean = false) : MainBoardProtocol {
    private fun single(command: String): List<String> = listOf(command)

    /**
     * Spring reads go as one frame on the port chosen by the channel's board and read the reply as
     * a stream state; an invalid channel yields an unsupported plan before any port is chosen.
     */
    private fun portSelectedPlan(channel: String, shipCheck: Boolean): CommandPlan {
        val command = TcnGreenSpringCommandBuilder.readSpring(channel, shipCheck)
            ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(command, portRole(channel))),
            sendMode = SendMode.PORT_SELECTED,
            responseMode = ResponseMode.STREAM_STATE
        )
    }

    /**
     * Opening a channel is queued and polled until complete, on the same board-derived port as
     * spring reads.
     */
    private fun queuedPlan(channel: String, shipCheck: Boolean): CommandPlan {
        val command = TcnGreenSpringCommandBuilder.openChannel(channel, shipCheck)
            ?: return CommandPlan.unsupported()
        return CommandPlan(
            frames = listOf(FrameToSend(command, portRole(channel))),
            sendMode = SendMode.QUEUED_POLLING,
            responseMode = ResponseMode.POLL_UNTIL_COMPLETE
        )
    }

    /**
     * Channel 95 is on board 2 and so uses SECONDARY; board 1 and an unparseable channel both fall
     * back to MAIN.
     */
    private fun portRole(channel: String): PortRole =
        when (TcnGreenSpringCommandBuilder.boardIndex(channel)) {
            2 -> PortRole.SECONDARY
            3 -> PortRole.TERTIARY
            else -> PortRole.MAIN
        }

    /**
     * Either flag enables the check, so a false constructor flag defers to the config.
     */
    private fun shouldShipCheck(config: TcnHardwareConfig): Boolean =
        shipCheck || TcnHardwareConfig.sanitized(config).shipCheck

    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenChannel -> listOfNotNull(
            TcnGreenSpringCommandBuilder.openChannel(
                command.channel,
                shouldShipCheck(command.tcnConfig)
            )
        )
        is MainBoardCommand.ReadSpring -> listOfNotNull(
            TcnGreenSpringCommandBuilder.readSpring(
                command.channel,
                shouldShipCheck(command.tcnConfig)
            )
        )
        // Temperature reads ignore the command's config and use only the constructor flag.
        MainBoardCommand.ReadTemp,
        is MainBoardCommand.ReadTempAddress -> single(TcnGreenSpringCommandBuilder.readTemp(shipCheck))
        else -> emptyList()
    }

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        TcnGreenSpringParser.parseSpring(hexData, shipCheck)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        TcnGreenSpringParser.parseSpring(hexData, shouldShipCheck(context.tcnConfig))

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        TcnGreenSpringParser.parseTemp(hexData)

    /**
     * Version parsing always gives null and light parsing always gives -1, whatever the input.
     */
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseLight(hexData: String?): Int = -1

    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOf(TcnGreenSpringCommandBuilder.readTemp(shipCheck)))

    /**
     * The plan holds one command, and any reply that passes the checksum counts as connected,
     * without checking which command it answers.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && TcnGreenSpringParser.isValidFrame(hexData)

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> queuedPlan(command.channel, shouldShipCheck(command.tcnConfig))
        is MainBoardCommand.ReadSpring -> portSelectedPlan(command.channel, shouldShipCheck(command.tcnConfig))
        MainBoardCommand.ReadTemp,
        is MainBoardCommand.ReadTempAddress -> {
            // Built as a single frame, then switched to port-selected sending.
            CommandPlan.single(TcnGreenSpringCommandBuilder.readTemp(shipCheck))
                .copy(sendMode = SendMode.PORT_SELECTED)
        }
        else -> super.plan(command)
    }

    /**
     * Uses the constructor flag only, and gives -1 when the frame fails validation.
     */
    override fun parseOpenResult(hexData: String?): Int = parseSpring(hexData)?.channelResult ?: -1
}
