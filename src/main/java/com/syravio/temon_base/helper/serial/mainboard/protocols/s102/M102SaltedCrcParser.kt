/*
 * Decodes mainboard reply frames given as hex text. checkedFrame strips whitespace, keeps the
 * first 40 hex characters, checks the address byte and verifies the trailing CRC. Each parse
 * method then confirms the command byte matches the command-builder constant and reads fields from
 * the 16-byte data area. Parsers that return objects yield null on any failed check, and
 * parseLight and parseOpenResult yield -1.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_mainboard.codec.SerialDataUtils

object M102SaltedCrcParser {
    /**
     * Frame layout is 20 bytes: address, command, 16 data bytes and 2 CRC bytes. The body is the
     * first 18 bytes, which the CRC covers.
     */
    private const val FRAME_HEX_LENGTH = 40
    private const val BODY_HEX_LENGTH = 36
    /**
     * Replies from addresses 0..4 are accepted, a wider range than the builder's 1..3.
     */
    private val RESPONSE_ADDRESS_RANGE = 0..4
    /**
     * 温度寄存器为 real×10+20。
     */
    private const val TEMPERATURE_OFFSET_TENTHS = 20

    /** 按有符号 16 位解析温度寄存器，失败时返回 -99。 */
    private fun parseM102Temperature(hexStr: String): Int {
        return try {
            // Example: "00FA" is 250, and (250 - 20) / 10 gives 23. "FF9C" becomes -100 through
            // toShort, and -120 / 10 gives -12. Integer division drops the tenths, truncating
            // toward zero.
            val raw = hexStr.toInt(16).toShort().toInt()
            (raw - TEMPERATURE_OFFSET_TENTHS) / 10
        } catch (e: Exception) {
            -99
        }
    }

    fun parseVersion(hexData: String?): ComDataBean.Version? {
        val frame = checkedFrame(hexData) ?: return null
        if (!hasCommand(frame, M102SaltedCrcCommandBuilder.H01)) return null
        // Version is the raw first 36 hex characters, so it includes the address and command
        // bytes.
        return ComDataBean.Version().apply { Version = frame.substring(0, BODY_HEX_LENGTH) }
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        if (!hasCommand(frame, M102SaltedCrcCommandBuilder.H03)) return null
        val motorAddress = byteAtDataIndex(frame, 0)
        val channelResult = byteAtDataIndex(frame, 2)
        return ComDataBean.DataStatus().apply {
            // The data-byte-2 result is reported only when data byte 0 is 0x02; otherwise 0x09 is
            // reported. lightResult comes from data byte 9.
            this.channelResult = if (motorAddress == 0x02) channelResult else 0x09
            lightResult = byteAtDataIndex(frame, 9)
        }
    }

    fun parseLight(hexData: String?): Int {
        val frame = checkedFrame(hexData) ?: return -1
        if (!hasCommand(frame, M102SaltedCrcCommandBuilder.H08)) return -1
        // Byte values are 0..255, so -1 never collides with a real light state.
        return byteAtDataIndex(frame, 3)
    }

    fun parseOpenResult(hexData: String?): Int {
        val frame = checkedFrame(hexData) ?: return -1
        if (!hasCommand(frame, M102SaltedCrcCommandBuilder.H05)) return -1
        return byteAtDataIndex(frame, 0)
    }

    fun parseHumidity(hexData: String?): ComDataBean.Humidity? {
        val frame = checkedFrame(hexData) ?: return null
        if (!hasCommand(frame, M102SaltedCrcCommandBuilder.H10)) return null
        // checkedFrame has already parsed this byte, so the 0 fallback is not reached.
        val controlCard = frame.substring(0, 2).toIntOrNull(16) ?: 0
        return ComDataBean.Humidity().apply {
            address = controlCard
            humidity = byteAtDataIndex(frame, 0)
            // The reply counts as successful only when data byte 2 is below 10.
            success = byteAtDataIndex(frame, 2) < 10
        }
    }

    fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val frame = checkedFrame(hexData) ?: return null
        if (!hasCommand(frame, M102SaltedCrcCommandBuilder.H07)) return null
        val controlCard = frame.substring(0, 2).toIntOrNull(16) ?: 0
        // Characters 4..8 are data bytes 0 and 1, read together as one 16-bit value with the high
        // byte first.
        val temperatureHex = frame.substring(
            startIndex = 4,
            endIndex = 8
        )
        val temperature = parseM102Temperature(temperatureHex)
        return ComDataBean.Temp().apply {
            address = controlCard
            cabinetTemp = temperature
            when (controlCard) {
                1 -> tmp1 = temperature
                2 -> tmp2 = temperature
                3 -> tmp3 = temperature
                else -> tmp1 = temperature
            }
        }
    }

    /** 去除空白并转大写，校验地址范围与 CRC 后返回完整帧。 */
    private fun checkedFrame(hexData: String?): String? {
        // Uppercasing lets the text comparisons against the CRC string and the command codes
        // succeed whatever case the input used.
        val clean = hexData
            ?.replace("\\s".toRegex(), "")
            ?.uppercase()
            ?: return null
        if (clean.length < FRAME_HEX_LENGTH) return null
        // Any characters past the first 40 are ignored.
        val frame = clean.substring(0, FRAME_HEX_LENGTH)
        val controlCard = frame.substring(0, 2).toIntOrNull(16) ?: return null
        if (controlCard !in RESPONSE_ADDRESS_RANGE) return null
        val body = frame.substring(0, BODY_HEX_LENGTH)
        val expected = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
            .uppercase()
        val actual = frame.substring(BODY_HEX_LENGTH, FRAME_HEX_LENGTH)
        // The CRC is compared as hex text, so the byte order must match the output of
        // CRC16Util.getCrc.
        return frame.takeIf { actual == expected }
    }

    /** 比较帧中的命令字节。 */
    private fun hasCommand(frame: String, command: String): Boolean {
        return frame.substring(2, 4) == command
    }

    /** 读取数据区中第 index 个字节。 */
    private fun byteAtDataIndex(frame: String, index: Int): Int {
        // Index 0 covers characters 4..5 and index 15 covers 34..35, the last data byte before the
        // CRC.
        val start = 4 + index * 2
        return frame.substring(start, start + 2).toInt(16)
    }
}
