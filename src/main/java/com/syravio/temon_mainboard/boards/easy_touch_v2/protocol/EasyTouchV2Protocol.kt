/*
 * Adapts the EasyTouch V2 board to MainBoardProtocol. Incoming hex data is split into frames by
 * EasyTouchV2Frames and recorded in the shared EasyTouchV2State. That state is then read back as
 * temperatures, vend statuses or passive replies. In the other direction, commands and JSON
 * actions become frame lists, which queued wraps into a CommandPlan sent by queued polling with
 * ACK responses. Targets, sign-in data and cabinet types used when building frames come from
 * frames observed earlier, so what can be planned depends on what has already been parsed.
 */
package com.syravio.temon_mainboard.boards.easy_touch_v2.protocol

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.EasyTouchCabinetTelemetry
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger

internal class EasyTouchV2Protocol(
    internal val state: EasyTouchV2State = EasyTouchV2State(),
    private val orderProvider: () -> Int = { orders.updateAndGet { value -> if (value < Short.MAX_VALUE) value + 1 else 1 } },
) : MainBoardProtocol {
    override fun buffersConnectionFrames(): Boolean = true

    override fun localConnectVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    // Data counts as valid when any of its split frames is a poll or starts with hex "78".
    override fun isValidPassiveFrame(hexData: String?): Boolean =
        EasyTouchV2Frames.split(hexData).any { frame -> EasyTouchV2Frames.isPoll(frame) || frame.startsWith("78") }

    override fun passiveAcks(hexData: String?): List<String> {
        // While the state reports an active command, no replies are produced. Otherwise each frame
        // yields the replies from state.reply, kept in frame order.
        if (state.commandActive()) return emptyList()
        return EasyTouchV2Frames.split(hexData).flatMap { frame -> state.reply(frame) }
    }

    // A price is used only when it is 1 to 0xFFFFFF cents. A null, zero or larger price sends
    // FIXED_PRICE 1 instead, and a missing payment type becomes 80. Commands other than Restart
    // and OpenChannel encode to nothing.
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.Restart -> listOf(EasyTouchV2Frames.restart())
        is MainBoardCommand.OpenChannel -> listOfNotNull(
            EasyTouchV2Frames.vend(
                channel = command.channel,
                price = command.priceCents
                    ?.takeIf { it in 1L..0xFF_FFFFL }
                    ?.toInt()
                    ?: FIXED_PRICE,
                order = orderProvider(),
                signin = state.signin(),
                payType = command.paymentType ?: 80,
            ),
        )
        else -> emptyList()
    }

    override fun actionPlan(action: JsonObject): CommandPlan {
        val actionName = action["action"]?.asString
        // Actions that map to one system frame are queued alone with a single command timeout.
        // Other names fall through to the per-bank price and inventory branch.
        val systemFrame = when (actionName) {
            "SYNC_TIME" -> EasyTouchV2Frames.time(Calendar.getInstance())
            "STOP_SALE" -> EasyTouchV2Frames.systemAction(1)
            "RESUME_SALE" -> EasyTouchV2Frames.systemAction(0)
            "RESTART_CONTROLLER" -> EasyTouchV2Frames.systemAction(3)
            "CLEAR_FAULT" -> EasyTouchV2Frames.systemAction(5)
            "NEVER_OUT_OF_STOCK" -> EasyTouchV2Frames.systemFlag(action["value"]?.asInt == 1)
            "RECEIVE_CASH_ALWAYS" -> EasyTouchV2Frames.systemFlag(action["value"]?.asInt == 1)
            "UPLOAD_CHANNEL_INFO" -> EasyTouchV2Frames.systemFlag(action["value"]?.asInt == 1)
            else -> null
        }
        if (systemFrame != null) {
            return queued(listOf(systemFrame), COMMAND_TIMEOUT_MS)
        }

        // The per-bank actions need an integer "value", and without it the action is unsupported.
        val value = action["value"]?.asInt ?: return CommandPlan.unsupported()
        // Every known bank is flattened and sorted, then resolved through target using the sign-in
        // data. Banks that target cannot resolve are dropped.
        val targets = state.banks().flatten().sorted().mapNotNull { bank ->
            EasyTouchV2Frames.target(bank.toInt().toString(), state.signin())
        }
        if (targets.isEmpty()) return CommandPlan.unsupported()
        val frames = mutableListOf<String>()
        when (actionName) {
            "RESTORE_PRICE" -> {
                // The price must fit in 16 bits, while inventory at the branch below must fit in 8
                // bits.
                if (value !in 0..0xFFFF) return CommandPlan.unsupported()
                targets.forEach { target ->
                    EasyTouchV2Frames.price(target.box, target.channel, value)?.let(frames::add)
                }
            }

            "RESTORE_INVENTORY" -> {
                if (value !in 0..0xFF) return CommandPlan.unsupported()
                targets.forEach { target ->
                    EasyTouchV2Frames.inventory(target.box, target.channel, value)?.let(frames::add)
                }
            }

            else -> return CommandPlan.unsupported()
        }
        // The timeout scales with the frame count, so three banks give 15000 ms. If every frame
        // builder returned null, queued reports the plan as unsupported.
        return queued(frames, frames.size * COMMAND_TIMEOUT_MS)
    }

    override fun easyTouchEnvironmentConfigPlan(config: EasyTouchEnvironmentConfig): CommandPlan {
        // Only cabinets whose type has been observed in the state are configured. Cabinets that
        // system cannot encode are skipped.
        val frames = config.sanitized().cabinets
            .filter { state.cabinetTypes().contains(it.cabinetType) }
            .mapNotNull(EasyTouchV2Frames::system)
        return queued(frames, frames.size * COMMAND_TIMEOUT_MS)
    }

    // Falls back to the cabinet types derived from the sign-in data when none were observed.
    fun currentCabinetTypes(): List<Int> = state.cabinetTypes().ifEmpty {
        EasyTouchV2Frames.cabinetTypes(state.signin())
    }

    fun currentTelemetry(): List<EasyTouchCabinetTelemetry> = state.telemetry().map { status ->
        EasyTouchCabinetTelemetry(
            cabinetType = status.cabinetType,
            leftActualTemp = status.leftActualTemp,
            rightActualTemp = status.rightActualTemp,
        )
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun parseLight(hexData: String?): Int = -1

    override fun parseTemp(hexData: String?): ComDataBean.Temp? {
        // The data is observed first so that pollSystem reflects it. The result is null while no
        // poll status is known.
        observe(hexData)
        val system = state.pollSystem() ?: return null
        return ComDataBean.Temp().apply {
            address = system.cabinetType
            cabinetTemp = system.leftActualTemp
            tmp1 = system.leftActualTemp
            tmp2 = system.rightActualTemp
            // The cooling target fills the low setpoint and the heating target fills the high one.
            tmp1SetL = system.coolingTarget
            tmp1SetH = system.heatingTarget
        }
    }

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = parse(hexData)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = parse(hexData)

    // The first frame that decodes as a vend result supplies its result code, and -1 is returned
    // when none does.
    override fun parseOpenResult(hexData: String?): Int = EasyTouchV2Frames.split(hexData)
        .firstNotNullOfOrNull(EasyTouchV2Frames::vendResult)
        ?.result
        ?: -1

    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> queued(encode(command), VEND_TIMEOUT_MS).apply {
            runtimeData = command.channel
        }

        MainBoardCommand.Restart -> queued(encode(command), COMMAND_TIMEOUT_MS)
        else -> super.plan(command)
    }

    override fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long? =
        VEND_TIMEOUT_MS.takeIf {
            // The vend timeout is offered only when the channel resolves to a target under the
            // current sign-in data, and null is returned otherwise.
            EasyTouchV2Frames.target(command.channel, state.signin()) != null
        }

    // The first matching frame wins. Status frames 0 and 21 keep their code, a poll maps to 118,
    // and a vend result maps to 124 with its channel and result. The result is null when no frame
    // matches.
    private fun parse(hexData: String?): ComDataBean.DataStatus? {
        observe(hexData)
        return EasyTouchV2Frames.split(hexData).firstNotNullOfOrNull { frame ->
            when {
                EasyTouchV2Frames.isStatus(frame, 0) -> status(0)
                EasyTouchV2Frames.isStatus(frame, 21) -> status(21)
                EasyTouchV2Frames.isPoll(frame) -> status(118)
                else -> EasyTouchV2Frames.vendResult(frame)?.let { result ->
                    ComDataBean.DataStatus().apply {
                        channelNo = result.channel
                        protocolStateCode = 124
                        protocolCode = result.result
                    }
                }
            }
        }
    }

    private fun observe(hexData: String?) {
        EasyTouchV2Frames.split(hexData).forEach(state::observeFrame)
    }

    private fun queued(frames: List<String>, timeoutMs: Long): CommandPlan {
        // An empty frame list becomes an unsupported plan rather than a plan with nothing to send.
        if (frames.isEmpty()) return CommandPlan.unsupported()
        return CommandPlan
            .frames(frames)
            .copy(
                sendMode = SendMode.QUEUED_POLLING,
                responseMode = ResponseMode.ACK,
                timeoutMs = timeoutMs,
            )
    }

    private fun status(code: Int): ComDataBean.DataStatus =
        ComDataBean.DataStatus().apply { protocolStateCode = code }

    private companion object {
        val orders = AtomicInteger()
        const val FIXED_PRICE = 1
        const val COMMAND_TIMEOUT_MS = 5_000L
        const val VEND_TIMEOUT_MS = 120_000L
    }
}
