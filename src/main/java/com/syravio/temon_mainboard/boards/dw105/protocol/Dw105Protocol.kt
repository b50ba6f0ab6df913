/*
 * Turns main-board commands into DW105 hex frames and send plans, and parses DW105 replies into
 * the shared data beans. OpenChannel gets a queued, polled plan whose timeout comes from
 * Dw105CommandBuilder. Light and onboard temperature settings become direct frame sequences with
 * 200 ms between frames. Other commands go through encode or the base plan. A volatile flag links
 * parsing to encoding: a contextual spring parse that reports state 5 makes the next ReadSpring
 * encode send a restore frame, and an OpenChannel encode clears that flag.
 */
package com.syravio.temon_mainboard.boards.dw105.protocol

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
 * DW105 协议实现。
 *
 * 出货查询返回"命令已接受"时，下一次 ReadSpring 改发 restore 命令。
 */
class Dw105Protocol : MainBoardProtocol {
    /** 出货查询返回"命令已接受"时置位，下一次 ReadSpring 时补发 restore 命令。 */
    @Volatile
    private var restorePending = false

    /**
     * Wraps a nullable frame as a list of zero or one element, so commands without a DW105 frame
     * encode to an empty list.
     */
    private fun maybe(command: String?): List<String> =
        if (command != null) listOf(command) else emptyList()

    /**
     * 按货道号与板容量换算副板编号（1..3）；容量不在 1..255 时按 100 计算。
     */
    private fun resolveSubsidiary(channel: String, boardCapacity: Int = 0): Int {
        // A channel that does not parse as an integer after trimming falls back to board 1.
        val number = channel.trim().toIntOrNull() ?: return 1
        val capacity = boardCapacity.takeIf { it in 1..255 } ?: 100
        // Example: with capacity 0 the size is 100, so channel 150 maps to board 2 and channel 250
        // to board 3; with capacity 60, channel 61 maps to 2 and channel 121 to 3.
        return when {
            number <= capacity -> 1
            number <= capacity * 2 -> 2
            else -> 3
        }
    }

    override fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.OpenChannel -> {
                // Calling encode here also clears restorePending, so planning a vend drops any
                // pending restore.
                val hex = encode(command).firstOrNull()
                val timeoutMs = Dw105CommandBuilder.vendTimeoutMs(
                    channel = command.channel,
                    runMode = command.runMode,
                    boardMaxAisleCount = command.boardCapacity
                )
                // If the builder gives no frame or no timeout for this channel and run mode, the
                // plan is unsupported.
                if (hex.isNullOrBlank() || timeoutMs == null) {
                    CommandPlan.unsupported()
                } else {
                    CommandPlan(
                        listOf(FrameToSend(hex)),
                        SendMode.QUEUED_POLLING,
                        ResponseMode.POLL_UNTIL_COMPLETE,
                        timeoutMs
                    )
                }
            }

            else -> super.plan(command)
        }
    }

    override fun switchVerifyPlan(): SwitchVerifyPlan = SwitchVerifyPlan.passive()

    override fun localConnectVerifyPlan(): SwitchVerifyPlan {
        // Sends the single ReadTemp frame as a weak connection check, and its reply is judged by
        // parseLocalConnectVerifyResponse.
        return SwitchVerifyPlan.weak(encode(MainBoardCommand.ReadTemp))
    }

    /**
     * A reply passes only on step 0 when it is not blank, is not an echo of the ReadTemp frame
     * (compared without whitespace and ignoring case), and parses as a temperature.
     */
    override fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        val readTempHex = Dw105CommandBuilder.readTemp()
        return step == 0 &&
            !hexData.isNullOrBlank() &&
            !hexData.filterNot { it.isWhitespace() }.equals(readTempHex, ignoreCase = true) &&
            parseTemp(hexData) != null
    }

    /**
     * 编码 DW105 命令；没有对应报文的命令返回空列表。
     */
    override fun encode(command: MainBoardCommand): List<String> {
        val frame: String? = when (command) {
            MainBoardCommand.OpenMachineDoor,
            MainBoardCommand.CloseMachineDoor,
            MainBoardCommand.ReadVersion,
            MainBoardCommand.Restart -> null
            is MainBoardCommand.OpenChannel -> {
                // 新的出货命令清除挂起的 restore
                restorePending = false
                Dw105CommandBuilder.openChannel(
                    channel = command.channel,
                    runMode = command.runMode,
                    boardMaxAisleCount = command.boardCapacity
                )
            }
            is MainBoardCommand.ReadSpring -> {
                // 上一次出货查询返回"命令已接受"时补发 restore 命令
                if (restorePending) {
                    // The flag is cleared before the frame is built, so one accepted state yields
                    // at most one restore frame.
                    restorePending = false
                    // The restore frame targets the sub-board derived from the channel number and
                    // board capacity.
                    Dw105CommandBuilder.restore(resolveSubsidiary(command.channel, command.boardCapacity))
                } else null
            }
            MainBoardCommand.OpenDeviceDoor,
            is MainBoardCommand.OpenSwitch,
            is MainBoardCommand.OpenLock,
            is MainBoardCommand.CloseLock -> null
            MainBoardCommand.LightOpen -> Dw105CommandBuilder.light(enabled = true)
            MainBoardCommand.LightRead -> null
            MainBoardCommand.LightClose -> Dw105CommandBuilder.light(enabled = false)
            MainBoardCommand.ReadTemp -> Dw105CommandBuilder.readTemp()
            is MainBoardCommand.ReadTemps -> null
            is MainBoardCommand.ReadTempAddress -> Dw105CommandBuilder.readTemp(command.address)
            is MainBoardCommand.ReadHumidity -> null
            is MainBoardCommand.ReadAdh815Config,
            is MainBoardCommand.WriteAdh815Config,
            is MainBoardCommand.WriteAdh815RunMode,
            is MainBoardCommand.WriteAdh815Temp,
            is MainBoardCommand.WriteChannelPrices,
            is MainBoardCommand.WriteChannelInventories,
            is MainBoardCommand.OpenAdh815MergedChannel -> null
        }
        // Commands mapped to null above encode to an empty list.
        return maybe(frame)
    }

    override fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan {
        // Only addresses 1..3 are kept, and they are sorted ascending so frames go out in address
        // order.
        val values = enabledByAddress
            .filterKeys { it in 1..3 }
            .toSortedMap()
        val frames = values.mapNotNull { (address, enabled) ->
            Dw105CommandBuilder.light(subsidiary = address, enabled = enabled)
        }
        // When no address remains, or the builder returns no frame for any of them, the plan is
        // unsupported.
        return if (frames.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(
                frames = frames.map { FrameToSend(it, delayAfterMs = 200) },
                sendMode = SendMode.DIRECT_SEQUENCE
            )
        }
    }

    override fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan {
        val sanitized = config.sanitized()
        // Each group yields up to five frames in a fixed order: switch (mode 0 when disabled),
        // target temperature, dead zone, defrost cycle, then clock sync. Builder results that are
        // null are skipped. syncClock is read from the unsanitized config.
        val frames = sanitized.groups.flatMap { group ->
            listOfNotNull(
                Dw105CommandBuilder.tempSwitch(group.address, if (group.enabled) group.mode else 0),
                Dw105CommandBuilder.targetTemp(group.address, group.targetTemp),
                Dw105CommandBuilder.deadZoneTemp(group.address, group.deadZoneTemp),
                Dw105CommandBuilder.defrostCycle(group.address, group.defrostPeriodHours, group.defrostDurationMinutes),
                if (config.syncClock) Dw105CommandBuilder.syncClock(group.address) else null,
            )
        }
        return if (frames.isEmpty()) {
            CommandPlan.unsupported()
        } else {
            CommandPlan(
                frames = frames.map { FrameToSend(it, delayAfterMs = 200) },
                sendMode = SendMode.DIRECT_SEQUENCE
            )
        }
    }

    /**
     * DW105 results for open and light are not parsed, so these methods return -1.
     */
    override fun parseOpenResult(hexData: String?): Int = -1

    override fun parseSpring(hexData: String?): ComDataBean.DataStatus? = Dw105Parser.parseSpring(hexData)

    override fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        val status = parseSpring(hexData) ?: return null
        // Each successful parse overwrites the flag, so any other state cancels a pending restore.
        // A reply that fails to parse leaves the flag unchanged.
        restorePending = status.protocolStateCode == COMMAND_ACCEPTED
        return status
    }

    override fun parseTemp(hexData: String?): ComDataBean.Temp? = Dw105Parser.parseTemp(hexData)

    override fun parseVersion(hexData: String?): ComDataBean.Version? = null

    override fun parseLight(hexData: String?): Int = -1

    private companion object {
        /** 出货查询返回的"命令已接受"状态码。 */
        const val COMMAND_ACCEPTED = 5
    }
}
