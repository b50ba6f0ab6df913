/*
 * Builds S427 frames through S427Command.getSerialDataHEX, always addressing board 1 with a
 * command name and a decimal value string. Business channel numbers are parsed, range-checked and
 * shifted by 10 before they are sent. An invalid channel makes the channel-based builders return
 * null so callers can drop the command. Lock, version and restart frames take fixed values or the
 * caller's type.
 */
package com.syravio.temon_mainboard.boards.s427.protocol

import com.syravio.temon_mainboard.codec.S427Command

object S427CommandBuilder {

    // =================================================================
    // 1. 基础配置
    // =================================================================

    /**
     * 物理通道偏移量 (10)
     */
    private const val CHANNEL_OPEN_OFFSET = 10
    // 板地址固定为 1
    private const val FIXED_PCB_ADD = 1
    /**
     * Highest accepted business channel; with the offset of 10, the largest physical value sent is
     * 109.
     */
    private const val MAX_LOCAL_AISLE = 99

    // =================================================================
    // 2. 核心工具方法 (私有)
    // =================================================================

    /**
     * 收口出货通道号解析
     * 职责：业务通道(0) -> 物理通道(10) 的偏移计算
     */
    private fun resolveBusinessChannel(channel: String): ChannelTarget? {
        // Whitespace is trimmed first, so " 5 " parses as 5; any non-integer text returns null.
        val trimmed = channel.trim()
        val localAisle = trimmed.toIntOrNull() ?: return null

        // Example: 0 maps to 10 and 99 maps to 109, while -1 or 100 are rejected as null.
        if (localAisle !in 0..MAX_LOCAL_AISLE) return null

        return ChannelTarget(localAisle+ CHANNEL_OPEN_OFFSET)
    }

    data class ChannelTarget(val channelOpenValue: Int)

    // =================================================================
    // 3. 指令构建 (EntityName + PCB_ADD=1)
    // =================================================================

    /**
     * 【MainBoardCommand.OpenChannel】
     * 执行出货
     */
    fun openChannel(chNum: String): String? {
        val target = resolveBusinessChannel(chNum) ?: return null
        return S427Command.getSerialDataHEX(
            FIXED_PCB_ADD.toString(),        // pcbAdd -> "1"
            "Channelopen",     //  -> 出货指令
            target.channelOpenValue.toString()  // value -> 通道号 + 10
        )
    }


    /**
     * 打开门锁（继电器 1），type 为 0 时按 2 下发
     */
    fun openLock(type: Int): String {
        // A type of 0 is sent as 2 and any other type is sent as given, so openLock(1) sends
        // Relay1 with 1 and openLock(0) sends Relay1 with 2.
        val value = if (type == 0) 2 else type
        return S427Command.getSerialDataHEX(
            FIXED_PCB_ADD.toString(), // pcbAdd -> "1"
            "Relay1",     //  -> 继电器 1
            value.toString()  // value
        )
    }

    /**
     * 【MainBoardCommand.ReadSpring / 读取光感】
     * 读取取货反馈
     *  读取光感指令
     */
    fun readSpring(channel: String, lightType: Int): String? {
        val target = resolveBusinessChannel(channel) ?: return null
        // With lightType 0 it queries the open status of the shifted channel. Otherwise it reads
        // the sensor numbered by lightType, and the channel only has to be valid, since an invalid
        // channel still returns null.
        return if (lightType == 0) {
            S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(), "ChannelopenStatus", target.channelOpenValue.toString())
        } else {
            S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(), "ReadLightSensor", lightType.toString())
        }
    }
    /**
     * 读取版本
     */
    fun readVersion(): String {
        return S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(),"Readversion", "1")
    }
    /**
     * 重启
     */
    fun restart(): String {
        return S427Command.getSerialDataHEX(FIXED_PCB_ADD.toString(),"Relay3", "1")
    }

}
