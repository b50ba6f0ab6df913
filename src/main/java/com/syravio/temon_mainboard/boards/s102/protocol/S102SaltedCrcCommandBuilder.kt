package com.syravio.temon_mainboard.boards.s102.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Locale

/**
 * 下发指令时使用「盐值」参与 CRC 的拼帧方式。
 *
 * 基础帧末尾 4 个 hex 字符视为原 CRC 并剥除；剩余命令主体拼接盐值 HEX 后
 * 计算 CRC16，再接在命令主体之后。
 */
object S102SaltedCrcCommandBuilder {

    /** 默认盐值（在 CRC 输入中的十六进制表示） */
    const val CRC_SALT_HEX = "3138363333363935383236"

    const val CRC_SALT_ASCII = "13800000000"

    private const val CRC_HEX_LENGTH = 4

    /**
     * @param baseFrame 大写/小写不限的 HEX；末尾 4 字为原 CRC，一律剥除。
     * @param saltHex 参与拼接的盐值 HEX，默认 [CRC_SALT_HEX]。
     */
    fun salted(baseFrame: String, saltHex: String = CRC_SALT_HEX): String {
        // Spaces and case are normalized first, so the length check and the four-character CRC
        // strip count hex digits only.
        val hex = baseFrame.trim().replace(" ", "").uppercase(Locale.ROOT)
        require(hex.length > CRC_HEX_LENGTH) {
            "salted frame must include CRC"
        }
        val withoutCrc = hex.dropLast(CRC_HEX_LENGTH)
        val salt = saltHex.trim().replace(" ", "").uppercase(Locale.ROOT)
        val body = withoutCrc + salt
        val crc = CRC16Util.getCrc(
            CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)),
        ).uppercase(Locale.ROOT)
        // The salt feeds only the CRC input. The returned frame is the body plus the new CRC and
        // never contains the salt.
        return withoutCrc + crc
    }
}
