/*
 * Builds DW105 request frames as uppercase hex strings for the caller to send, keeping no state
 * between calls. Each public builder first validates its target. Subsidiary commands accept only
 * 1..3, and channel commands map a global slot number to a subsidiary and local channel. On a
 * failed check the builder returns null and no frame is built. openChannel and vendTimeoutMs
 * resolve the vend mode the same way, so the timeout written into the frame and the caller's wait
 * are based on the same mode.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dw105

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Calendar

/**
 * DW105 / ADH825 协议帧构建器，只产出 tx HEX，不碰串口，不解析回包。
 *
 * 帧格式（大写 HEX）：
 * header `AA4456` + 命令字节 + 参数 + 补零填满 17 字节 +
 * CRC16（由 CRC16Util 计算）+ 结尾 `AA`。
 */
object Dw105CommandBuilder {

    private const val HEADER = "AA4456"
    private const val END = "AA"
    /** 子柜号之后补 12 字节零，使帧体恒为 17 字节。 */
    private const val PADDING_12_BYTES = "000000000000000000000000"
    /**
     * Five zero bytes close the open-channel body after the two-byte timeout, bringing it to 17
     * bytes.
     */
    private const val PADDING_5_BYTES = "0000000000"

    /** 追加 CRC 与结尾 AA，返回整帧大写 HEX。 */
    private fun appendCrc(body: String): String {
        // The checksum covers header through padding, so callers must pass the complete 17-byte
        // body, and the END trailer is appended after it, outside the checksum.
        val crc16 = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
        return body + crc16.uppercase() + END
    }

    /** 单字节 → 2 位大写 HEX。 */
    private fun hexByte(value: Int): String = (value and 0xFF).toString(16).padStart(2, '0').uppercase()

    /** 16 位 → 4 位大写 HEX，高字节在前（如 6000ms → `1770`）。 */
    private fun hexWord(value: Int): String {
        // Values are clamped rather than wrapped: 7000 gives 1B58, -1 gives 0000 and 70000 gives
        // FFFF.
        val unsigned = value.coerceIn(0, 0xFFFF)
        return unsigned.toString(16).padStart(4, '0').uppercase()
    }

    /** 全局槽位 → (子柜号 1..3, 子柜内通道 1..子柜容量)。 */
    private fun parseChannel(channel: String, boardMaxAisleCount: Int): Dw105Channel? {
        // Blank or non-numeric input yields null, while surrounding spaces are tolerated.
        val globalChannel = channel.trim().toIntOrNull() ?: return null
        // Capacities outside 1..255 fall back to 100, so the division below never divides by zero.
        val boardCapacity = boardMaxAisleCount.validDw105BoardCapacity()
        if (globalChannel <= 0) return null
        // With capacity 100, global 105 gives subsidiary 2 and local 5, and global 100 stays on
        // subsidiary 1 as local 100. Anything above 300 fails the 1..3 check.
        val subsidiary = (globalChannel - 1) / boardCapacity + 1
        if (subsidiary !in 1..3) return null
        val localChannel = (globalChannel - 1) % boardCapacity + 1
        return Dw105Channel(subsidiary, localChannel)
    }

    /** 0x0A 校时。星期：周一=1 … 周六=6、周日=7。 */
    fun syncClock(subsidiary: Int = 1, calendar: Calendar = Calendar.getInstance()): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        // Calendar counts Sunday as 1, so subtracting one maps Monday..Saturday to 1..6 and turns
        // Sunday's 0 into 7.
        val dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) - 1).let { if (it < 1) 7 else it }
        val body = HEADER + "0A" +
            hexByte(sub) +
            hexByte(dayOfWeek) +
            hexByte(calendar.get(Calendar.HOUR_OF_DAY)) +
            hexByte(calendar.get(Calendar.MINUTE)) +
            hexByte(calendar.get(Calendar.SECOND)) +
            "0000000000000000"
        return appendCrc(body)
    }

    /** 0x02 复位。 */
    fun restore(subsidiary: Int = 1): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        return appendCrc(HEADER + "02" + hexByte(sub) + PADDING_12_BYTES)
    }

    /** 出货超时 = 出货模式超时 + 固定缓冲。 */
    fun vendTimeoutMs(channel: String, runMode: Int = 0, boardMaxAisleCount: Int = 100): Long? {
        val slot = parseChannel(channel, boardMaxAisleCount) ?: return null
        val mode = resolveVendMode(runMode, slot.localChannel)
        // Adds 2000 ms to the mode timeout, giving 9000 for a 7000 ms mode and 2200 when the mode
        // byte is 0. The frame itself carries only the unbuffered value.
        return mode.timeoutMs + ADH825_COMPLETION_BUFFER_MS
    }

    /** 0x05 开货道。 */
    fun openChannel(channel: String, runMode: Int = 0, boardMaxAisleCount: Int = 100): String? {
        val slot = parseChannel(channel, boardMaxAisleCount) ?: return null
        val mode = resolveVendMode(runMode, slot.localChannel)
        // The local channel is written zero-based, so local 5 goes out as 04. The two zero bytes
        // before the timeout word are fixed.
        val body = HEADER + "05" +
            hexByte(slot.subsidiary) +
            hexByte(slot.localChannel - 1) +
            hexByte(mode.runModeByte) +
            hexByte(mode.eyeByte) +
            "0000" +
            hexWord(mode.timeoutMs) +
            PADDING_5_BYTES
        return appendCrc(body)
    }

    /** 0x0C 读温度。 */
    fun readTemp(subsidiary: Int = 1): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        return appendCrc(HEADER + "0C" + hexByte(sub) + PADDING_12_BYTES)
    }

    /** 0x0E 除霜循环：子柜号、周期小时、持续分钟。 */
    fun defrostCycle(subsidiary: Int = 1, periodHours: Int = 2, durationMinutes: Int = 5): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        // Period and duration are each masked to one byte, so values above 255 wrap.
        val body = HEADER + "0E" + hexByte(sub) + hexByte(periodHours) + hexByte(durationMinutes) + "00000000000000000000"
        return appendCrc(body)
    }

    /** 0x10 目标温度，值按单字节写入。 */
    fun targetTemp(subsidiary: Int = 1, value: Int): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        // A negative target is written as its two's-complement byte, e.g. -18 becomes EE.
        val body = HEADER + "10" + hexByte(sub) + hexByte(value) + "0000000000000000000000"
        return appendCrc(body)
    }

    /** 0x11 死区温度，值按单字节写入，默认 5。 */
    fun deadZoneTemp(subsidiary: Int = 1, value: Int = 5): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        val body = HEADER + "11" + hexByte(sub) + hexByte(value) + "0000000000000000000000"
        return appendCrc(body)
    }

    /** 0x18 温控开关。mode 1→`0100`、2→`0101`、其它→`0000`。 */
    fun tempSwitch(subsidiary: Int = 1, mode: Int): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        val modeBytes = when (mode) {
            1 -> "0100"
            2 -> "0101"
            else -> "0000"
        }
        return appendCrc(HEADER + "18" + hexByte(sub) + modeBytes + "00000000000000000000")
    }

    /** 0x20 照明灯，enabled=true→0x01 开、false→0x00 关。 */
    fun light(subsidiary: Int = 1, enabled: Boolean): String? {
        val sub = subsidiary.resolveSubsidiary() ?: return null
        val body = HEADER + "20" + hexByte(sub) + (if (enabled) "01" else "00") + "0000000000000000000000"
        return appendCrc(body)
    }

    /**
     * This is the shared guard for every subsidiary-addressed command, and any value outside 1..3
     * makes the builder return null.
     */
    private fun Int.resolveSubsidiary(): Int? = takeIf { it in 1..3 }

    private fun Int.validDw105BoardCapacity(): Int = if (this in 1..255) this else 100

    /** 按运行模式与子柜内通道决定出货模式字节、光眼字节（奇数模式为 1）与超时。 */
    private fun resolveVendMode(runMode: Int, localChannel: Int): Dw105VendMode {
        // Run modes outside 0..11 are clamped, so -1 acts as 0 and 20 acts as 11. Each even/odd
        // pair shares a mode byte and differs only in the eye flag.
        val mode = runMode.coerceIn(0, 11)
        val runModeByte = when (mode) {
            // In modes 0..7, channels above the threshold of 60 or 40 get mode byte 0, so mode 4
            // with local channel 45 yields 0.
            0, 1 -> if (localChannel <= 60) 3 else 0
            2, 3 -> if (localChannel <= 60) 2 else 0
            4, 5 -> if (localChannel <= 40) 3 else 0
            6, 7 -> if (localChannel <= 40) 2 else 0
            8, 9 -> 0
            else -> 3
        }
        val eyeByte = if (mode % 2 == 1) 1 else 0
        // Mode byte 0 gets a 200 ms timeout, and every other mode byte gets 7000 ms.
        val timeoutMs = if (runModeByte == 0) 200 else 7000
        return Dw105VendMode(
            runModeByte = runModeByte,
            eyeByte = eyeByte,
            timeoutMs = timeoutMs
        )
    }

    private const val ADH825_COMPLETION_BUFFER_MS = 2000L
}
