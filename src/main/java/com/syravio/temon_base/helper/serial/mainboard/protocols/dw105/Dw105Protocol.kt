/*
 * Translates generic main-board commands into DW105 hex frame strings from Dw105CommandBuilder and
 * wraps them in CommandPlans for the serial layer. Commands with no DW105 frame encode to an empty
 * list. For OpenChannel, plan() pairs the open frame with a restore frame for the resolved motor
 * board and adds a builder-derived timeout, then polls until complete. Light and onboard
 * temperature settings become direct sequences with 200 ms gaps. Spring and temperature replies go
 * to Dw105Parser, while open result, version and light parsing return fixed values.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dw105

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_base.helper.serial.mainboard.core.CommandPlan
import com.syravio.temon_base.helper.serial.mainboard.core.FrameToSend
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardCommand
import com.syravio.temon_base.helper.serial.mainboard.core.MainBoardProtocol
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.serial.mainboard.core.ResponseMode
import com.syravio.temon_base.helper.serial.mainboard.core.SendMode
import com.syravio.temon_base.helper.serial.mainboard.core.SwitchVerifyPlan

class Dw105Protocol : MainBoardProtocol {
    /**
     * Each branch yields zero or one frame; a builder returning null collapses to an empty list
     * through maybe().
     */
    override fun encode(command: MainBoardCommand): List<String> = when (command) {
        MainBoardCommand.ReadVersion -> emptyList()
        MainBoardCommand.Restart -> emptyList()
        is MainBoardCommand.OpenChannel -> maybe(
            Dw105CommandBuilder.openChannel(
                command.channel,
                command.runMode,
                command.boardCapacity
            )
        )
        is MainBoardCommand.ReadSpring -> maybe(
            Dw105CommandBuilder.restore(
                resolveSubsidiary(
                    command.channel,
                    command.boardCapacity
                )
            )
        )
        // OpenDeviceDoor and every OpenSwitch share this empty branch.
        MainBoardCommand.OpenDeviceDoor,
        is MainBoardCommand.OpenSwitch -> emptyList()
        MainBoardCommand.OpenLock -> emptyList()
        MainBoardCommand.CloseLock -> emptyList()
        MainBoardCommand.LightOpen -> maybe(Dw105CommandBuilder.light(enabled = true))
        MainBoardCommand.LightRead -> emptyList()
        MainBoardCommand.LightClose -> maybe(Dw105CommandBuilder.light(enabled = false))
        MainBoardCommand.ReadTemp -> maybe(Dw105CommandBuilder.readTemp())
        is MainBoardCommand.ReadTemps -> emptyList()
        is MainBoardCommand.ReadTempAddress -> maybe(Dw105CommandBuilder.readTemp(command.address))
        is MainBoardCommand.ReadHumidity -> emptyList()
        is MainBoardCommand.ReadAdh815Config -> emptyList()
        is MainBoardCommand.WriteAdh815Config -> emptyList()
        is MainBoardCommand.WriteAdh815RunMode -> emptyList()
        is MainBoardCommand.WriteAdh815Temp -> emptyList()
        is MainBoardCommand.WriteChannelInventories -> emptyList()
        is MainBoardCommand.OpenAdh815MergedChannel -> emptyList()
    }

    /**
     * Only OpenChannel gets a DW105-specific plan; every other command falls through to the
     * interface default.
     */
    override fun plan(command: MainBoardCommand): CommandPlan = when (command) {
        is MainBoardCommand.OpenChannel -> {
            // This is null when the builder produced no open frame, because encode then returns an
            // empty list.
            val cmd = encode(command).firstOrNull()
            // The second frame targets the board picked by resolveSubsidiary, e.g. channel "150"
            // with capacity 100 gives board 2.
            val driver = Dw105CommandBuilder.restore(
                resolveSubsidiary(
                    command.channel,
                    command.boardCapacity
                )
            )
            val timeout = Dw105CommandBuilder.vendTimeoutMs(
                command.channel,
                command.runMode,
                command.boardCapacity,
            )
            // If any one of the three parts is missing, the whole plan is unsupported, so a
            // half-built frame pair is never queued.
            if (cmd.isNullOrBlank() || driver.isNullOrBlank() || timeout == null) {
                CommandPlan.unsupported()
            } else {
                CommandPlan(
                    listOf(
                        FrameToSend(cmd),
                        FrameToSend(driver),
                    ),
                    sendMode = SendMode.QUEUED_POLLING,
                    responseMode = ResponseMode.POLL_UNTIL_COMPLETE,
                    timeoutMs = timeout,
                )
            }
        }

        else -> super.plan(command)
    }

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan {
        // Only addresses 1..3 survive, and sorting sends them in ascending order, e.g. {3=true,
        // 1=false, 5=true} becomes frames for 1 then 3.
        val targets = enabledByAddress
            .filterKeys { it in 1..3 }
            .toSortedMap()
        val cmds = targets.mapNotNull { (address, enabled) ->
            Dw105CommandBuilder.light(address, enabled)
        }
        // The plan is empty when no address was in range or the builder returned null for every
        // entry.
        return if (cmds.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(
                cmds.map { FrameToSend(it, delayAfterMs = 200L) },
                sendMode = SendMode.DIRECT_SEQUENCE
            )
        }
    }

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan {
        // Works on the sanitized copy, so out-of-range values are handled before any frame is
        // built.
        val groups = config.sanitized().groups
        val cmds = mutableListOf<String>()
        // Each group adds up to five frames in a fixed order, and listOfNotNull drops the null
        // ones. A disabled group sends mode 0 to tempSwitch, and clock sync frames go out only
        // when syncClock is set.
        groups.forEach { item ->
            cmds += listOfNotNull(
                Dw105CommandBuilder.tempSwitch(item.address, if (item.enabled) item.mode else 0),
                Dw105CommandBuilder.targetTemp(item.address, item.targetTemp),
                Dw105CommandBuilder.deadZoneTemp(item.address, item.deadZoneTemp),
                Dw105CommandBuilder.defrostCycle(
                    item.address,
                    item.defrostPeriodHours,
                    item.defrostDurationMinutes
                ),
                if (config.syncClock) Dw105CommandBuilder.syncClock(item.address) else null,
            )
        }
        return if (cmds.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(
                cmds.map { FrameToSend(it, delayAfterMs = 200L) },
                sendMode = SendMode.DIRECT_SEQUENCE
            )
        }
    }
    /**
     * The check is a single temperature read, and it is weak because the builder may return
     * nothing.
     */
    override fun localConnectVerifyPlan(): SwitchVerifyPlan =
        SwitchVerifyPlan.weak(maybe(Dw105CommandBuilder.readTemp()))

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    /**
     * Success needs step 0 and a reply that parseTemp can decode; later steps always fail.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean =
        step == 0 && parseTemp(hexData) != null
    /**
     * Returns -1 whatever the reply holds, as parseLight does below.
     */
    override fun parseOpenResult(hexData: String?): Int = -1
    override fun parseVersion(hexData: String?): ComDataBean.Version? = null
    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = Dw105Parser.parseSpring(hexData)
    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Dw105Parser.parseTemp(hexData)
    override fun parseLight(hexData: String?): Int = -1

    /**
     * Converts a nullable frame into a list with zero or one entries.
     */
    private fun maybe(command: String?): List<String> = command?.let(::listOf) ?: emptyList()

    /**
     * DW105 弹簧机根据货道容量决定电机板子地址
     * 规则：
     * - 容量不在 1..255 内时按 100 计
     * - 货道号无法解析 → primary(1)
     * - 货道号 ≤ 容量 → primary(1)
     * - 货道号 ≤ 2*容量 → secondary(2)
     * - 货道号 > 2*容量 → third(3)
     */
    private fun resolveSubsidiary(channel: String, boardCapacity: Int = 0): Int {
        // An unparseable channel after trimming falls back to board 1.
        val channelValue = channel.trim().toIntOrNull() ?: return 1
        // Capacity 0, which is the default, or anything above 255 becomes 100. For example,
        // channel 250 with capacity 0 exceeds 200 and resolves to board 3.
        val cap = boardCapacity.takeIf { it in 1..255 }
        val tempCap = cap ?: 100/* 未知容量 */
        return when {
            channelValue <= tempCap -> 1
            channelValue <= tempCap * 2 -> 2
            else -> 3
        }
    }
}
