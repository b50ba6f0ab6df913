/*
 * Builds hex command frames for up to three boards. Each builder first checks the board number (1
 * to 3), or maps a global channel onto a board, and returns null when that fails. It then joins
 * header, command byte, board byte, data and zero padding into a body that is always 34 hex
 * characters (17 bytes), and appendChecksum adds the checksum text and END. buildChannelCommand
 * and getCompletionTime share parseChannel and resolveRunTiming, so the completion estimate
 * follows the same timeout that the channel command encodes.
 */
package unnamed

import java.util.Calendar

/**
 * 贩卖机单元构造帧 (五指式例)
 */
object FrameBuilder2 {
    private const val HEADER = "AA4456"
    private const val END = "AA"
    private const val PADDING_5_BYTES = "0000000000"
    private const val PADDING_12_BYTES = "000000000000000000000000"
    private const val ADH825_COMPLETION_BUFFER_MS = 2000L

    /**
     * 补入校验和终结尾巴
     */
    private fun appendChecksum(body: String): String {
        // The checksum covers the body bytes, not the hex text; Crc.toHex renders it, it is
        // uppercased, and it goes between the body and END.
        val raw = HexCodec3.HexToByteArr(body)
        val c = Crc.compute(raw).toLong()
        val checksum = Crc.toHex(c).uppercase()
        return body + checksum + END
    }

    /** 单字节转 HEX */
    private fun toHexByte(value: Int): String {
        // Only the low byte is kept, so 300 becomes 0x2C ("2C") and -1 becomes "FF"; the result is
        // always two characters.
        return (value and 0xFF).toString(16).padStart(2, '0').uppercase()
    }

    /** 双字节转 HEX */
    private fun toHexWord(value: Int): String {
        // Clamps instead of masking, so 70000 gives "FFFF" and -5 gives "0000"; the result is
        // always four characters.
        return value.coerceIn(0, 65535).toString(16).padStart(4, '0').uppercase()
    }

    /**
     * 解决板地址合法性
     */
    private fun validateSubsidiary(subsidiary: Int): Int? {
        // Board numbers 0, 4 or negative give null, which every builder passes on as a null frame.
        return if (subsidiary in 1..3) subsidiary else null
    }

    /**
     * 设定板参数值 (AA4456 11)
     * 返回列队: AA4456 11 (板号)(数据)[icc]AA
     */
    fun buildSubsidiaryValue(subsidiary: Int, value: Int): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        val body = "${HEADER}11${toHexByte(sub)}${toHexByte(value)}0000000000000000000000"
        return appendChecksum(body)
    }

    /**
     * 设定场联周期/时长 (AA4456 0E)
     */
    fun buildSchedule(subsidiary: Int, periodHours: Int, durationMinutes: Int): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        val body = "${HEADER}0E${toHexByte(sub)}${toHexByte(periodHours)}${toHexByte(durationMinutes)}00000000000000000000"
        return appendChecksum(body)
    }

    /**
     * 设置场联-使能指令 (AA4456 20)
     */
    fun buildEnableCommand(subsidiary: Int = 1, enabled: Boolean): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        val flag = if (enabled) "01" else "00"
        val body = "${HEADER}20${toHexByte(sub)}${flag}0000000000000000000000"
        return appendChecksum(body)
    }

    /**
     * 操作马达（出货） (AA4456 05)
     * 通道映射为板号与局部通道，再由 RunTiming 决定运行参数
     */
    fun buildChannelCommand(channel: String, runMode: Int, boardMaxAisleCount: Int): String? {
        val address = parseChannel(channel, boardMaxAisleCount) ?: return null
        val timing = resolveRunTiming(runMode, address.localChannel)

        // Local channels count from 1, but the frame carries them from 0: local channel 50 is sent
        // as 49, which is "31".
        val channelValue = address.localChannel - 1
        
        // The timeout word follows a "0000" gap; for example, 7000 ms is encoded as "1B58" and 200
        // ms as "00C8".
        val body = "${HEADER}05${toHexByte(address.subsidiary)}${toHexByte(channelValue)}${toHexByte(timing.runModeByte)}${toHexByte(timing.eyeByte)}0000${toHexWord(timing.timeoutMs)}$PADDING_5_BYTES"
        return appendChecksum(body)
    }

    /**
     * 构建偏移指令 (AA4456 0C)
     */
    fun buildOffsetCommand(subsidiary: Int = 1): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        val body = "${HEADER}0C${toHexByte(sub)}$PADDING_12_BYTES"
        return appendChecksum(body)
    }

    /**
     * 查询场联存活状态指令 (AA4456 02)
     */
    fun buildQueryCommand(subsidiary: Int): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        val body = "${HEADER}02${toHexByte(sub)}$PADDING_12_BYTES"
        return appendChecksum(body)
    }

    /**
     * 设定场联系统时钟校时 (AA4456 0A)
     */
    fun buildClockCommand(subsidiary: Int = 1, calendar: Calendar = Calendar.getInstance()): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        
        // 1(Sun)-7(Sat) -> target 0-6 -> if 0 then 7
        var week = calendar.get(Calendar.DAY_OF_WEEK) - 1
        // Sunday (1) becomes 0 and then 7, Monday becomes 1 and Saturday becomes 6.
        if (week < 1) week = 7

        val body = "${HEADER}0A${toHexByte(sub)}${toHexByte(week)}${toHexByte(calendar.get(Calendar.HOUR_OF_DAY))}${toHexByte(calendar.get(Calendar.MINUTE))}${toHexByte(calendar.get(Calendar.SECOND))}0000000000000000"
        return appendChecksum(body)
    }

    /**
     * 设置参数 (AA4456 10)
     */
    fun buildParameterCommand(subsidiary: Int, value: Int): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        val body = "${HEADER}10${toHexByte(sub)}${toHexByte(value)}0000000000000000000000"
        return appendChecksum(body)
    }

    /**
     * 设定运行模式调节 (AA4456 18)
     */
    fun buildModeCommand(subsidiary: Int, mode: Int): String? {
        val sub = validateSubsidiary(subsidiary) ?: return null
        
        // Only modes 1 and 2 have their own data; any other value, 0 or negative included, sends
        // "0000".
        val modeData = when (mode) {
            1 -> "0100"
            2 -> "0101"
            else -> "0000" // Default to fallback
        }

        val body = "${HEADER}18${toHexByte(sub)}${modeData}00000000000000000000"
        return appendChecksum(body)
    }

    // =========================================================================
    // 内部映射逻辑 (解析 AisleAddress 和 RunTiming)
    // =========================================================================

    private data class AisleAddress(
        val subsidiary: Int,
        val localChannel: Int,
    )

    private data class RunTiming(
        val runModeByte: Int,
        val eyeByte: Int,
        val timeoutMs: Int,
    )

    /**
     * A count outside 1..255, such as 0 or 300, falls back to 100 aisles per board.
     */
    private fun sanitizeBoardMaxAisle(count: Int): Int = if (count in 1..255) count else 100

    /**
     * Example with 100 aisles per board: " 150 " trims to 150, giving offset 149, board 2 and
     * local channel 50; "301" maps to board 4 and returns null, as do "0", negative values and
     * non-numeric text.
     */
    private fun parseChannel(channel: String, boardMaxAisleCount: Int): AisleAddress? {
        val total = channel.trim().toIntOrNull() ?: return null
        val boardMaxAisle = sanitizeBoardMaxAisle(boardMaxAisleCount)
        if (total <= 0) return null

        val totalOffset = total - 1
        // 用来寻找顺延场联数量 mapping
        val subsidiary = (totalOffset / boardMaxAisle) + 1
        if (subsidiary !in 1..3) return null

        // 局部道口
        val localChannel = (totalOffset % boardMaxAisle) + 1
        return AisleAddress(subsidiary, localChannel)
    }

    /**
     * Example: mode 3 on local channel 50 gives run byte 2, eye byte 1 (odd mode) and a 7000 ms
     * timeout; the same mode on channel 61 gives run byte 0 and 200 ms. Modes above 11 act as 11
     * (run byte 3), modes below 0 act as 0, and modes 8 and 9 always give run byte 0.
     */
    private fun resolveRunTiming(runMode: Int, localChannel: Int): RunTiming {
        val normalizedMode = runMode.coerceIn(0, 11)
        val runModeByte = when (normalizedMode) {
            0, 1 -> if (localChannel <= 60) 3 else 0
            2, 3 -> if (localChannel <= 60) 2 else 0
            4, 5 -> if (localChannel <= 40) 3 else 0
            6, 7 -> if (localChannel <= 40) 2 else 0
            8, 9 -> 0
            else -> 3
        }
        val eyeByte = if (normalizedMode % 2 == 1) 1 else 0
        val timeoutMs = if (runModeByte == 0) 200 else 7000
        return RunTiming(runModeByte, eyeByte, timeoutMs)
    }

    /**
     * 获取当下操作完成物理所需大约退出完工估时
     */
    fun getCompletionTime(channel: String, runMode: Int, boardMaxAisleCount: Int): Long? {
        val address = parseChannel(channel, boardMaxAisleCount) ?: return null
        val timing = resolveRunTiming(runMode, address.localChannel)
        // A fixed 2000 ms is added to the encoded timeout, so 7000 becomes 9000 and 200 becomes
        // 2200; an unparseable channel gives null.
        return timing.timeoutMs.toLong() + ADH825_COMPLETION_BUFFER_MS
    }
}
