/*
 * Delegates all building and parsing to a private Adh815Protocol instance and applies the wrapping
 * codec only at the edges. Outgoing frames are wrapped after the classic code has built them, and
 * incoming data is unwrapped before the classic parser sees it. Plans are wrapped frame by frame,
 * so their order, delays and send mode stay as the classic protocol set them.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import com.syravio.temon_mainboard.boards.adh815_wrapped.protocol.Adh815WrappedFrameCodec
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan
import com.syravio.temon_base.helper.serial.mainboard.core.VendCommandContext

/**
 * Same ADH815-style commands and parsers as [Adh815Protocol], but every outgoing frame is wrapped
 * with [Adh815WrappedFrameCodec] and every incoming hex string is unwrapped before parsing.
 */
class Adh815WrappedProtocol : MainBoardProtocol {
    /**
     * This is the only field, and every command and parser call is forwarded to it.
     */
    private val classic = Adh815Protocol()

    override fun encode(command: MainBoardCommand): List<String> =
        classic.encode(command).map { frame -> Adh815WrappedFrameCodec.wrap(frame) }

    override fun switchVerifyPlan(): SwitchVerifyPlan {
        // Going through encode means the version read is wrapped like any other outgoing frame.
        return SwitchVerifyPlan.weak(encode(MainBoardCommand.ReadVersion))
    }

    override fun plan(command: MainBoardCommand): CommandPlan =
        wrapPlan(classic.plan(command))

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        classic.parseVersion(unwrap(hexData))

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        classic.parseSpring(unwrap(hexData))

    override fun parseSpring(
        hexData: String?,
        context: VendCommandContext
    ): ComDataBean.DataStatus? = classic.parseSpring(unwrap(hexData), context)

    override fun parseLight(hexData: String?): Int = -1

    /**
     * Only step 0 is accepted, so any other step fails. A reply passes when it unwraps and parses
     * as a version.
     */
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && parseVersion(hexData) != null

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        classic.parseTemp(unwrap(hexData))

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? =
        classic.parseAdh815Config(unwrap(hexData))

    override fun parseOpenResult(hexData: String?): Int =
        classic.parseOpenResult(unwrap(hexData))

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        wrapPlan(classic.boardLightConfigPlan(enabledByAddress))

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        wrapPlan(classic.onboardTempConfigPlan(config))

    private fun wrapPlan(plan: CommandPlan): CommandPlan {
        // Unsupported plans are returned untouched, so their frames never reach the codec.
        if (!plan.isSupported) return plan
        // copy keeps the send mode and the per-frame delays; only each frame's hex is replaced.
        return plan.copy(
            frames = plan.frames.map { frame ->
                frame.copy(hex = Adh815WrappedFrameCodec.wrap(frame.hex))
            }
        )
    }

    private fun unwrap(hexData: String?): String? =
        Adh815WrappedFrameCodec.unwrap(hexData)
}
