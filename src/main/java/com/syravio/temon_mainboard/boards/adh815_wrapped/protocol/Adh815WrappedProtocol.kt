/*
 * Adapts the ADH815 protocol to a wrapped frame format. Command encoding and plan building go to a
 * private Adh815Protocol, and each resulting hex frame is then passed through
 * Adh815WrappedFrameCodec.wrap. Incoming hex goes through the codec's unwrap before it reaches the
 * matching classic parser. Light parsing and switch verification are handled here rather than
 * delegated.
 */
package com.syravio.temon_mainboard.boards.adh815_wrapped.protocol

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Protocol
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

// Reuses the classic ADH815 protocol, wrapping outgoing frames and unwrapping incoming ones.
class Adh815WrappedProtocol : MainBoardProtocol {
    /**
     * One classic instance serves as the delegate for every encode, plan and parse call on this
     * wrapper.
     */
    private val classic = Adh815Protocol()

    /**
     * One command can encode to several frames, and each is wrapped separately with its order
     * kept.
     */
    override fun encode(command: MainBoardCommand): List<String> =
        classic.encode(command).map { Adh815WrappedFrameCodec.wrap(it) }

    /**
     * Passing through wrapPlan means an unsupported classic plan comes back exactly as the classic
     * protocol built it.
     */
    override fun plan(command: MainBoardCommand): CommandPlan =
        classic.plan(command).wrapPlan()

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        classic.boardLightConfigPlan(enabledByAddress).wrapPlan()

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        classic.onboardTempConfigPlan(config).wrapPlan()

    /**
     * The parser receives whatever unwrap returns, so any null handling is left to the codec and
     * the classic parser.
     */
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? =
        classic.parseSpring(unwrap(hexData))

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        classic.parseSpring(unwrap(hexData), context)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? =
        classic.parseTemp(unwrap(hexData))

    override fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? =
        classic.parseAdh815Config(unwrap(hexData))

    override fun parseOpenResult(hexData: String?): Int =
        classic.parseOpenResult(unwrap(hexData))

    /**
     * Returns -1 for every input and never consults the classic parser.
     */
    override fun parseLight(hexData: String?): Int = -1

    override fun parseVersion(hexData: String?): ComDataBean.Version? =
        classic.parseVersion(unwrap(hexData))

    /**
     * Goes through this class's own encode, so the version request sent during switch verification
     * is already wrapped.
     */
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(encode(MainBoardCommand.ReadVersion))

    // Only the first step (version read) is verified.
    override fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && parseVersion(hexData) != null

    private fun unwrap(hexData: String?): String? =
        Adh815WrappedFrameCodec.unwrap(hexData)

    // Wraps every frame of a supported plan; unsupported plans are returned unchanged.
    private fun CommandPlan.wrapPlan(): CommandPlan {
        if (!isSupported) return this
        // copy replaces only each frame's hex and the frame list, so all other plan and frame
        // fields carry over unchanged.
        return copy(frames = frames.map { it.copy(hex = Adh815WrappedFrameCodec.wrap(it.hex)) })
    }
}
