/*
 * Turns a single 20-byte M102 response, given as hex text, into model objects or an integer
 * result. Every public parser first passes the input through checkedFrame, which normalizes it,
 * keeps only the first 40 hex characters, and checks the address byte and the trailing CRC.
 * hasCommand then checks the second byte against the command code that parser expects. The
 * remaining fields are read with byteAtDataIndex, counting from the first byte after the two
 * header bytes. Parsers that return an object give null on any failure, and those that return an
 * Int give -1.
 */
package com.syravio.temon_mainboard.boards.s102.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Locale

/**
 * M102 响应帧解析：先校验地址范围和帧尾 CRC，再按命令字读取数据。
 *
 * SALTED 模式下，带固定盐计算的 CRC 和不带盐的 CRC 都视为有效。
 */
object M102SaltedCrcParser {
    /**
     * 40 hex characters make one frame: an 18-byte body, covered by the CRC, followed by a 2-byte
     * CRC.
     */
    private const val FRAME_HEX_LENGTH = 40
    private const val BODY_HEX_LENGTH = 36
    /**
     * A decoded temperature equal to this value is treated as a missing probe, and parseTemp
     * returns null.
     */
    private const val INVALID_PROBE_TEMPERATURE = -52
    /**
     * The raw reading is in tenths and includes this offset, e.g. 0x0104 = 260 gives (260 - 20) /
     * 10 = 24.
     */
    private const val TEMPERATURE_OFFSET_TENTHS = 20
    private val RESPONSE_ADDRESS_RANGE = 0..4

    fun parseVersion(
        hexData: String?,
        crcMode: M102CrcMode = M102CrcMode.PLAIN,
    ): ComDataBean.Version? {
        val bytes = checkedFrame(hexData, crcMode) ?: return null
        if (!hasCommand(bytes, "01")) return null
        return ComDataBean.Version().apply {
            // The stored version is the whole 18-byte body, so it still includes the address and
            // command bytes.
            Version = bytes.substring(0, BODY_HEX_LENGTH)
        }
    }

    fun parseSpring(
        hexData: String?,
        crcMode: M102CrcMode = M102CrcMode.PLAIN,
    ): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hexData, crcMode) ?: return null
        if (!hasCommand(bytes, "03")) return null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = byteAtDataIndex(bytes, 0)
            protocolCode = byteAtDataIndex(bytes, 2)
            protocolDetectionCode = byteAtDataIndex(bytes, 9)
        }
    }

    fun parseTemp(
        hexData: String?,
        crcMode: M102CrcMode = M102CrcMode.PLAIN,
    ): ComDataBean.Temp? {
        val bytes = checkedFrame(hexData, crcMode) ?: return null
        if (!hasCommand(bytes, "07")) return null
        val address = bytes.substring(0, 2).toIntOrNull(16) ?: 0
        // The temperature comes from data bytes 0 and 1, which are hex characters 4 to 8.
        return parseM102Temperature(bytes.substring(4, 8))
            .takeUnless { it == INVALID_PROBE_TEMPERATURE }
            ?.let {
                ComDataBean.Temp().apply {
                    this.address = address
                    cabinetTemp = it
                    // cabinetTemp is always set, while address 2 or 3 fills tmp2 or tmp3 and any
                    // other accepted address fills tmp1.
                    when (address) {
                        2 -> tmp2 = it
                        3 -> tmp3 = it
                        else -> tmp1 = it
                    }
                }
            }
    }

    fun parseHumidity(
        hexData: String?,
        crcMode: M102CrcMode = M102CrcMode.PLAIN,
    ): ComDataBean.Humidity? {
        val bytes = checkedFrame(hexData, crcMode) ?: return null
        if (!hasCommand(bytes, "10")) return null
        return ComDataBean.Humidity().apply {
            address = bytes.substring(0, 2).toIntOrNull(16) ?: 0
            humidity = byteAtDataIndex(bytes, 0)
            // The reading counts as successful only when data byte 2 is below 10.
            success = byteAtDataIndex(bytes, 2) < 10
        }
    }

    fun parseOpenResult(
        hexData: String?,
        crcMode: M102CrcMode = M102CrcMode.PLAIN,
    ): Int {
        val bytes = checkedFrame(hexData, crcMode) ?: return -1
        if (!hasCommand(bytes, "05")) return -1
        return byteAtDataIndex(bytes, 0)
    }

    fun parseLight(
        hexData: String?,
        crcMode: M102CrcMode = M102CrcMode.PLAIN,
    ): Int {
        val bytes = checkedFrame(hexData, crcMode) ?: return -1
        if (!hasCommand(bytes, "08")) return -1
        // The light state is read from data byte 3.
        return byteAtDataIndex(bytes, 3)
    }

    private fun checkedFrame(hexData: String?, crcMode: M102CrcMode): String? {
        val bytes = hexData
            ?.replace(Regex("\\s"), "")
            ?.uppercase(Locale.ROOT)
            ?: return null
        // Input longer than one frame is accepted, and everything after the first 40 hex
        // characters is ignored.
        if (bytes.length < FRAME_HEX_LENGTH) return null

        val frame = bytes.substring(0, FRAME_HEX_LENGTH)
        // A first byte that is not hex, or an address outside 0..4, rejects the frame.
        val address = frame.substring(0, 2).toIntOrNull(16)
            ?: return null
        if (address !in RESPONSE_ADDRESS_RANGE) return null

        val body = frame.substring(0, BODY_HEX_LENGTH)
        val actualCrc = frame.substring(BODY_HEX_LENGTH, FRAME_HEX_LENGTH)
        // Each candidate is an uppercase hex CRC; PLAIN accepts only the CRC computed over the
        // body itself.
        val expected = when (crcMode) {
            M102CrcMode.PLAIN -> listOf(crcFor(body))
            // Accept the CRC over the salted body as well as the plain CRC.
            M102CrcMode.SALTED -> listOf(crcFor(body + "3138363333363935383236"), crcFor(body))
        }
        // This is an exact string match, which works because both the frame and the candidates are
        // uppercased.
        return frame.takeIf { actualCrc in expected }
    }

    private fun crcFor(body: String): String {
        val raw = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body))
        return CRC16Util.getCrc(raw).uppercase(Locale.ROOT)
    }

    /**
     * The command code is the second byte of the frame, at hex characters 2 to 4.
     */
    private fun hasCommand(bytes: String, command: String): Boolean =
        bytes.substring(2, 4) == command

    private fun byteAtDataIndex(bytes: String, index: Int): Int {
        // Data bytes start after the address and command bytes, so index 2 maps to hex characters
        // 8 to 10.
        val start = 4 + index * 2
        return Integer.parseInt(bytes.substring(start, start + 2), 16)
    }

    private fun parseM102Temperature(hexStr: String): Int {
        return try {
            // toShort makes readings of 0x8000 and above negative, e.g. 0xFFEC = -20 gives (-20 -
            // 20) / 10 = -4, since division truncates toward zero.
            val value = hexStr.toInt(16).toShort()
            (value - TEMPERATURE_OFFSET_TENTHS) / 10
        } catch (_: Exception) {
            -99
        }
    }
}
