/*
 * Defines the main board protocol contract: implementations encode commands into hex frame strings
 * and parse board replies. The default methods build send plans, verification plans and
 * passive-frame checks on top of those primitives. plan sends each command down one of three
 * paths: an unsupported plan, the per-address temperature sweep, or the frames from encode. Most
 * optional capabilities default to unsupported plans or empty ack lists, so an implementation
 * overrides only what its board handles.
 */
package com.syravio.temon_mainboard.core

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.model.ComDataBean

interface MainBoardProtocol {
    fun encode(command: MainBoardCommand): List<String>

    fun parseVersion(hexData: String?): ComDataBean.Version?

    fun parseSpring(hexData: String?): ComDataBean.DataStatus?

    fun parseOpenResult(hexData: String?): Int

    fun parseLight(hexData: String?): Int

    fun parseTemp(hexData: String?): ComDataBean.Temp?

    fun parseHumidity(hexData: String?): ComDataBean.Humidity? = null

    fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? = null

    /**
     * By default only step 0 is a verification step, and it passes when the reply parses as a
     * version.
     */
    fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean = step == 0 && parseVersion(hexData) != null

    fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean = parseSwitchVerifyResponse(step, hexData)

    /**
     * A timeout is returned only when the plan is supported and the timeout is positive; a plan
     * with timeoutMs 0 gives null.
     */
    fun vendPlanTimeoutMs(command: MainBoardCommand.OpenChannel): Long? {
        val plan = plan(command)
        return plan.timeoutMs?.takeIf { plan.isSupported && it > 0L }
    }

    fun vendTimeoutRecovery(context: VendCommandContext): List<String> = emptyList()

    fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        MainBoardCommand.OpenMachineDoor,
        MainBoardCommand.CloseMachineDoor -> CommandPlan.unsupported()
        is MainBoardCommand.ReadTemps -> readTempsPlan(command.maxAddress)
        else -> CommandPlan.frames(encode(command))
    }

    /**
     * Address 1 uses plain ReadTemp and higher addresses use ReadTempAddress. With maxAddress 3,
     * the frames for addresses 1, 2 and 3 are joined in order, each followed by a 200 ms delay. A
     * maxAddress below 1 gives an empty range and so an unsupported plan. A single frame is sent
     * DIRECT and several use DIRECT_SEQUENCE.
     */
    fun readTempsPlan(maxAddress: Int): CommandPlan {
        val frames = (1..maxAddress).flatMap { address ->
            if (address == 1) encode(MainBoardCommand.ReadTemp) else encode(MainBoardCommand.ReadTempAddress(address))
        }
        return frames.takeIf { it.isNotEmpty() }?.let {
            CommandPlan(
                frames = it.map { frame -> FrameToSend(frame, delayAfterMs = READ_TEMP_FRAME_DELAY_MS) },
                sendMode = if (it.size == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE
            )
        } ?: CommandPlan.unsupported()
    }

    /**
     * Returns a message for the first quantity outside 0..255, so 256 or -1 fails; returns null
     * when every quantity fits.
     */
    fun validateInventories(inventories: List<ChannelInventory>): String? = inventories
        .firstOrNull { it.quantity !in 0..255 }
        ?.let { "invalid channel inventory quantity" }

    fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan = CommandPlan.unsupported()

    fun easyTouchEnvironmentConfigPlan(config: EasyTouchEnvironmentConfig): CommandPlan = CommandPlan.unsupported()

    fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan = CommandPlan.unsupported()

    /**
     * By default the address is ignored and parseTemp's single result is wrapped, giving an empty
     * list when it is null.
     */
    fun parseTemperatures(hexData: String?, address: Int? = null): List<ComDataBean.Temp> =
        listOfNotNull(parseTemp(hexData))

    fun runModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan = CommandPlan.unsupported()

    fun actionPlan(action: JsonObject): CommandPlan = CommandPlan.unsupported()

    fun buffersConnectionFrames(): Boolean = false

    fun controllerPollsVendStatus(context: VendCommandContext): Boolean = true

    fun encodeSwitchVerifyCommands(): List<String> = encode(MainBoardCommand.ReadVersion)

    /**
     * A non-empty verify command list gives a strong plan, and an empty one falls back to a
     * passive plan.
     */
    fun switchVerifyPlan(): SwitchVerifyPlan = encodeSwitchVerifyCommands()
        .takeIf { it.isNotEmpty() }
        ?.let(SwitchVerifyPlan::strong)
        ?: SwitchVerifyPlan.passive()

    fun localConnectVerifyPlan(): SwitchVerifyPlan = switchVerifyPlan()

    fun connectAcks(hexData: String?): List<String> = emptyList()

    /**
     * A frame is valid if any parser accepts it, and parseOpenResult and parseLight mark rejection
     * with a negative value. Evaluation stops at the first parser that accepts.
     */
    fun isValidPassiveFrame(hexData: String?): Boolean =
        parseLocalConnectVerifyResponse(0, hexData) ||
            parseVersion(hexData) != null ||
            parseSpring(hexData) != null ||
            parseOpenResult(hexData) >= 0 ||
            parseLight(hexData) >= 0 ||
            parseTemp(hexData) != null ||
            parseHumidity(hexData) != null ||
            parseAdh815Config(hexData) != null

    fun passiveAcks(hexData: String?): List<String> = emptyList()

    /**
     * By default this overload ignores the vend context.
     */
    fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? = parseSpring(hexData)

    companion object {
        const val READ_TEMP_FRAME_DELAY_MS = 200L
    }
}
