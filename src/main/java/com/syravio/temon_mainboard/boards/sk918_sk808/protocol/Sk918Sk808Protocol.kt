/*
 * Builds the hex frames and command plans for an SK918 main controller driving an SK808 lane
 * board, and parses the replies. Most commands go through encode as zero or one frame, addressed
 * to the default board or to the board derived from the channel. OpenChannel is instead routed by
 * plan into a three-frame vend plan: restart, key handshake, then open. That plan draws one key
 * from keyProvider per call. Light and onboard temperature configuration plans come from a fresh
 * Adh815Protocol each call. Replies are read with Adh815Parser, except version, which uses
 * Sk918Parser.
 */
package com.syravio.temon_mainboard.boards.sk918_sk808.protocol

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Parser
import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Protocol
import com.syravio.temon_mainboard.boards.sk918.protocol.Sk918CommandBuilder
import com.syravio.temon_mainboard.boards.sk918.protocol.Sk918Parser
import com.syravio.temon_mainboard.boards.sk918.protocol.sk918RunModeConfigPlan
import com.syravio.temon_mainboard.core.CommandPlan
import com.syravio.temon_mainboard.core.FrameToSend
import com.syravio.temon_mainboard.core.MainBoardCommand
import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.OnboardTempConfig
import com.syravio.temon_mainboard.core.ResponseMode
import com.syravio.temon_mainboard.core.SendMode
import com.syravio.temon_mainboard.core.SwitchVerifyPlan
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * SK918主控 + SK808货道板协议实现。
 *
 * 出货按 [CommandPlan] 顺序发送三步：重置 → 密钥握手 → 出货
 * （见 [Sk918CommandBuilder.sk808KeyHandshake] / [Sk918CommandBuilder.openChannel808]）。
 * 灯光配置与板载温度配置复用 ADH815 实现，回包解析复用 ADH815 / SK918 解析器。
 */
class Sk918Sk808Protocol(
    /** 出货握手用密钥的提供者，默认随机生成。 */
    private val keyProvider: () -> Int = { Sk918CommandBuilder.randomSk808Key() }
) : MainBoardProtocol {

    // Whatever resolveAddress yields for no explicit address; used by version, restart, light,
    // temperature and switch-verify frames.
    private val defaultAddress = Sk918CommandBuilder.resolveAddress(null)

    // Turns a nullable frame into a list of zero or one element, so a null from the builder sends
    // nothing.
    private fun maybe(command: String?): List<String> = command?.let { listOf(it) } ?: emptyList()

    /**
     * 目标地址：取货道打开指令的首字节（十六进制）；解析失败退回默认地址。
     */
    private fun targetAddress(channel: String, boardCapacity: Int = 0): Int {
        // A null from openChannel means no address can be derived, so the default is used.
        val open = Sk918CommandBuilder.openChannel(channel, boardCapacity) ?: return defaultAddress
        // The first two hex characters of the open frame give the board address, for example "0A…"
        // gives 10; non-hex text falls back to the default.
        return open.take(2).toIntOrNull(16) ?: defaultAddress
    }

    // The when covers every command type, and each branch that yields an empty list sends no
    // frame.
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        is MainBoardCommand.OpenMachineDoor -> emptyList()
        is MainBoardCommand.CloseMachineDoor -> emptyList()
        is MainBoardCommand.ReadVersion -> listOfNotNull(Sk918CommandBuilder.readVersion(defaultAddress))
        is MainBoardCommand.Restart -> listOfNotNull(Sk918CommandBuilder.restart(defaultAddress))
        is MainBoardCommand.OpenDeviceDoor -> emptyList()
        // 单步回退命令（出货走 plan 三步）。
        is MainBoardCommand.OpenChannel -> maybe(
            Sk918CommandBuilder.openChannel808(command.channel, 4, command.boardCapacity)
        )
        is MainBoardCommand.ReadSpring -> listOfNotNull(
            Sk918CommandBuilder.readSpring(targetAddress(command.channel, command.boardCapacity))
        )
        is MainBoardCommand.OpenSwitch -> emptyList()
        is MainBoardCommand.OpenLock -> emptyList()
        is MainBoardCommand.CloseLock -> emptyList()
        is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
        is MainBoardCommand.ReadAdh815Config -> emptyList()
        is MainBoardCommand.WriteAdh815Config -> emptyList()
        is MainBoardCommand.WriteAdh815RunMode -> emptyList()
        is MainBoardCommand.WriteAdh815Temp -> emptyList()
        is MainBoardCommand.LightRead -> emptyList()
        is MainBoardCommand.LightOpen -> listOfNotNull(Sk918CommandBuilder.light(defaultAddress, true))
        is MainBoardCommand.LightClose -> listOfNotNull(Sk918CommandBuilder.light(defaultAddress, false))
        is MainBoardCommand.ReadTemp -> listOfNotNull(Sk918CommandBuilder.readTemp(defaultAddress))
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> listOfNotNull(Sk918CommandBuilder.readTemp(command.address))
        is MainBoardCommand.ReadHumidity -> emptyList()
        is MainBoardCommand.WriteChannelPrices -> emptyList()
        is MainBoardCommand.WriteChannelInventories -> emptyList()
    }

    /** 出货：重置 → 密钥握手 → 出货，顺序发送。 */
    override fun plan(command: MainBoardCommand): CommandPlan =
        if (command is MainBoardCommand.OpenChannel) vendPlan(command.channel, command.boardCapacity) else super.plan(command)

    // Returns unsupported as soon as any step fails, so a partial sequence is never produced.
    private fun vendPlan(channel: String, boardCapacity: Int = 0): CommandPlan {
        // Computed once so that the restart and handshake frames target the same board.
        val target = targetAddress(channel, boardCapacity)
        // 密钥不在 SK808_APK_KEY_RANGE 内时不支持出货。
        val key = keyProvider().takeIf { it in Sk918CommandBuilder.SK808_APK_KEY_RANGE }
            ?: return CommandPlan.unsupported()
        // The same key value is passed here and to openChannel808, so keyProvider is called only
        // once per plan.
        val handshake = Sk918CommandBuilder.sk808KeyHandshake(target, key) ?: return CommandPlan.unsupported()
        val open = Sk918CommandBuilder.openChannel808(channel, key, boardCapacity) ?: return CommandPlan.unsupported()
        // Frames are sent in list order, and the 500 ms delay after restart comes before the
        // handshake.
        return CommandPlan(
            listOf(
                // 重置后等待，再依次握手、出货。
                FrameToSend(Sk918CommandBuilder.restart(target), delayAfterMs = VEND_RESET_DELAY_MS),
                FrameToSend(handshake),
                FrameToSend(open)
            ),
            SendMode.HANDSHAKE_THEN_COMMAND,
            ResponseMode.ACK,
            2000L
        )
    }

    private companion object {
        /** 出货前发重置命令后的等待(ms)。 */
        const val VEND_RESET_DELAY_MS = 500L
    }

    // A new Adh815Protocol is created per call, so no state is shared between calls.
    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan =
        Adh815Protocol().boardLightConfigPlan(enabledByAddress)

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan =
        Adh815Protocol().onboardTempConfigPlan(config)

    // Always -1 whatever the input, since no light reply is parsed for this board.
    override fun parseLight(hexData: String?): Int = -1

    // Open results and spring status share the ADH815 reply format here.
    override fun parseOpenResult(hexData: String?): Int = Adh815Parser.parseOpenResult(hexData)

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = Adh815Parser.parseSpring(hexData)

    // The vend context is ignored, so the result equals the one-argument overload.
    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? =
        Adh815Parser.parseSpring(hexData)

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Adh815Parser.parseTemp(hexData)

    // Uses the SK918 parser because the version request is built by Sk918CommandBuilder.
    override fun parseVersion(hexData: String?): ComDataBean.Version? = Sk918Parser.parseVersion(hexData)

    override fun runModeConfigPlan(runModeByAddress: Map<Int, Int>): CommandPlan =
        sk918RunModeConfigPlan(runModeByAddress)

    // A weak check built from one read-version frame at the default address; the list is empty if
    // the builder returns null.
    override fun switchVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(listOfNotNull(Sk918CommandBuilder.readVersion(defaultAddress)))
}
