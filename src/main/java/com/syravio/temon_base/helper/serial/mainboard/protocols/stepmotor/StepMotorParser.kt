/*
 * Checks incoming step-motor frames and decodes heartbeat and vend results. Every public method
 * first runs checkedFrame, which returns the frame as unsigned byte values or null. Each caller
 * maps null to its own failure value: false, null or -1.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.stepmotor

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_mainboard.codec.SerialDataUtils

import java.util.Locale

/**
 * 步进电机协议心跳帧和出货结果解析。
 *
 * 帧以 0x55 开头，第 3 字节为长度，第 4 字节为 state，末尾 2 字节为 CRC16。
 *
 * state==0x03 为心跳响应，state==0x05 表示出货完成。
 * 错误码映射见 normalizeResult 方法。
 */
object StepMotorParser {
    private fun checkedFrame(hexData: String?): IntArray? {
        val normalized = hexData?.replace(Regex("\\s"), "")?.uppercase(Locale.ROOT).orEmpty()
        // At least 12 hex digits means at least 6 bytes, so bytes[2] through bytes[5] always
        // exist. bytes[6] may not exist, which is why parseSpring uses getOrElse for it.
        if (normalized.length < 12 || normalized.length % 2 != 0 || !normalized.startsWith("55")) return null
        val bytes = SerialDataUtils.HexToByteArr(normalized).map { it.toInt() and 0xFF }.toIntArray()
        // Byte 2 plus 2 must not exceed the real byte count. A 6-byte frame passes only when
        // bytes[2] is 4 or less. Extra trailing bytes are not rejected.
        if (normalized.length / 2 < bytes[2] + 2) return null
        // The CRC covers every byte except the last two, which are compared against it.
        val body = normalized.dropLast(4)
        val crcExpected = normalized.takeLast(4)
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
        if (crc.uppercase(Locale.ROOT) != crcExpected) return null
        return bytes
    }

    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun isHeartbeatResponse(hexData: String?): Boolean {
        val bytes = checkedFrame(hexData) ?: return false
        return bytes[3] == 0x03
    }

    /**
     * Results 0 to 5 pass through unchanged. Negative values and values above 5 collapse to 6.
     */
    private fun normalizeResult(result: Int): Int {
        return when (result) {
            0 -> 0
            1, 2, 3, 4, 5 -> result
            else -> 6
        }
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        if (bytes[3] != 0x03) return null
        val data = ComDataBean.DataStatus()
        data.lightResult = 0
        // bytes[4] values 0 and 1 give 9. A value of 2 takes the code from byte 6, or 6 if that
        // byte is missing. Anything else gives 6.
        data.channelResult = when (bytes[4]) {
            0x00, 0x01 -> 9
            0x02 -> normalizeResult(bytes.getOrElse(6) { 6 })
            else -> 6
        }
        // Byte 5 plus 1 turns the 0-based aisle back into a 1-based channel, so 0x27 gives 40.
        // 0xFF would give 256, which is out of range and becomes null.
        data.channelNo = if (bytes[4] == 0x02) {
            (bytes.getOrElse(5) { -1 } + 1).takeIf { it in 1..255 }
        } else {
            null
        }
        return data
    }

    /**
     * Returns 9 only for a valid frame whose state byte is 0x05. Invalid frames and all other
     * states give -1.
     */
    fun parseOpenResult(hexData: String?): Int {
        val bytes = checkedFrame(hexData) ?: return -1
        return when {
            bytes[3] == 0x05 -> 9
            else -> -1
        }
    }
}
