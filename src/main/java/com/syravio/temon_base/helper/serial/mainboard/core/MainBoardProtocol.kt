/*
 * Defines the pure protocol layer. encode maps a MainBoardCommand to hex frames, plan wraps them
 * in a CommandPlan, and the parse methods decode hex replies. Verification runs through chained
 * defaults: switchVerifyPlan sends the frames from encodeSwitchVerifyCommands,
 * localConnectVerifyPlan reuses it, and both response checks end in parseSwitchVerifyResponse.
 * Boards override the hooks they support, and the config plans default to unsupported.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.ComDataBean

/**
 * 主板协议编码器。
 *
 * 这里只放“指令帧编码、回包解析、被动回包 ACK 识别”这三类纯协议能力，
 * 不能访问串口对象，也不能根据回包直接操作硬件。
 */
interface MainBoardProtocol {
    fun encode(command: MainBoardCommand): List<String>

    /**
     * Only ReadTemps gets its own plan, because it expands into one delayed frame per address;
     * every other command is sent as exactly the frames encode returns.
     */
    fun plan(command: MainBoardCommand): CommandPlan {
        return when (command) {
            is MainBoardCommand.ReadTemps -> readTempsPlan(command.maxAddress)
            else -> CommandPlan.frames(encode(command))
        }
    }

    /**
     * 需要主动下发、再由回包确认的切换验证命令。
     * 默认用版本查询作为验证。
     */
    fun encodeSwitchVerifyCommands(): List<String> = encode(MainBoardCommand.ReadVersion)

    /**
     * An empty command list means there is nothing to send, so the plan falls back to
     * SwitchVerifyPlan.passive(); otherwise the board must answer the encoded commands.
     */
    fun switchVerifyPlan(): SwitchVerifyPlan {
        val commands = encodeSwitchVerifyCommands()
        return if (commands.isEmpty()) {
            SwitchVerifyPlan.passive()
        } else {
            SwitchVerifyPlan.strong(commands)
        }
    }

    fun onboardTempConfigPlan(config: OnboardTempConfig): CommandPlan = CommandPlan.unsupported()

    fun easyTouchEnvironmentConfigPlan(config: EasyTouchEnvironmentConfig): CommandPlan = CommandPlan.unsupported()

    fun boardLightConfigPlan(enabledByAddress: Map<Int, Boolean>): CommandPlan = CommandPlan.unsupported()

    fun localConnectVerifyPlan(): SwitchVerifyPlan {
        return switchVerifyPlan()
    }

    /**
     * Accepts only step 0 with a parseable version, to match the single default verify command; a
     * protocol that verifies with more commands must override this.
     */
    fun parseSwitchVerifyResponse(step: Int, hexData: String?): Boolean {
        return step == 0 && parseVersion(hexData) != null
    }

    /** 本地串口连通性验证默认沿用切换验证的回包判断。 */
    fun parseLocalConnectVerifyResponse(step: Int, hexData: String?): Boolean {
        return parseSwitchVerifyResponse(step, hexData)
    }

    /** 默认只识别完整、可解析的协议包。 */
    fun isValidPassiveFrame(hexData: String?): Boolean {
        // A frame is valid when any parser recognises it, and the Int parsers signal a match with
        // 0 or more. Unless the verify hooks are overridden, the first check is the same
        // parseVersion test as the second.
        return parseLocalConnectVerifyResponse(0, hexData) ||
            parseVersion(hexData) != null ||
            parseSpring(hexData) != null ||
            parseOpenResult(hexData) >= 0 ||
            parseLight(hexData) >= 0 ||
            parseTemp(hexData) != null ||
            parseHumidity(hexData) != null ||
            parseAdh815Config(hexData) != null
    }

    fun parseVersion(hexData: String?): ComDataBean.Version?

    fun parseSpring(hexData: String?): ComDataBean.DataStatus?

    fun parseSpring(hexData: String?, context: VendCommandContext): ComDataBean.DataStatus? {
        return parseSpring(hexData)
    }

    fun parseOpenResult(hexData: String?): Int

    fun parseLight(hexData: String?): Int

    fun parseTemp(hexData: String?): ComDataBean.Temp?

    fun parseHumidity(hexData: String?): ComDataBean.Humidity? = null

    fun parseAdh815Config(hexData: String?): ComDataBean.Adh815Config? = null

    fun passiveAcks(hexData: String?): List<String> = emptyList()

    fun readTempsPlan(maxAddress: Int): CommandPlan {
        val frames = buildList {
            // For maxAddress 3 this encodes ReadTemp, then ReadTempAddress(2) and
            // ReadTempAddress(3). If maxAddress is below 1 the range is empty and the plan comes
            // out unsupported.
            for (address in 1..maxAddress) {
                if (address == 1) addAll(encode(MainBoardCommand.ReadTemp)) else addAll(encode(MainBoardCommand.ReadTempAddress(address)))
            }
        }
        if (frames.isEmpty()) return CommandPlan.unsupported()
        // Every frame waits READ_TEMP_FRAME_DELAY_MS after it is sent; a single frame goes DIRECT
        // and more than one goes DIRECT_SEQUENCE.
        return CommandPlan(
            frames = frames.map { hex ->
                FrameToSend(
                    hex = hex,
                    delayAfterMs = READ_TEMP_FRAME_DELAY_MS,
                )
            },
            sendMode = if (frames.size == 1) SendMode.DIRECT else SendMode.DIRECT_SEQUENCE,
        )
    }

    companion object {
        const val READ_TEMP_FRAME_DELAY_MS = 200L
    }
}
