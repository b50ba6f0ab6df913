/*
 * Turns decoded xj112a frames into model beans, picking the parser by the frame's command number
 * (1 for ID, 3 for status, 7 for temperature) and requiring a minimum body size. version builds on
 * id, so both accept and reject the same frames.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

import com.syravio.temon_mainboard.model.ComDataBean
import kotlin.math.roundToInt

/** `xj112a` 响应解析器。 */
internal object Xj112aParser {
    fun id(frame: Xj112aFrame): ByteArray? {
        if (frame.command != 1 || frame.body.size < 12) return null
        // 与查询命令完全相同的帧视为回显, 不作为 ID 响应.
        if (frame.hex == Xj112aCommandBuilder.queryId(frame.address)) return null
        if (frame.hex.length < 36) return null
        // Takes hex characters 4 to 35 as the raw ID field. Only positions 1, 3, 5, 7, 9 and 11
        // are kept, giving six characters that, with the six-character suffix, make 12 hex digits.
        // For example, raw "0A1B2C3D4E5F…" gives "ABCDEF383635".
        val raw = frame.hex.substring(4, 36)
        // 取原始 ID 字段的奇数位字符并补固定后缀, 组成 6 字节控制器 ID.
        val id = buildString {
            for (index in 1..11 step 2) append(raw[index])
            append("383635")
        }
        // Each pair of hex digits becomes one byte. A picked character that is not hex makes toInt
        // throw, and the result is null.
        return runCatching { ByteArray(6) { index -> id.substring(index * 2, index * 2 + 2).toInt(16).toByte() } }.getOrNull()
    }

    fun status(frame: Xj112aFrame): ComDataBean.DataStatus? {
        if (frame.command != 3 || frame.body.size < 12) return null
        val body = frame.body
        return ComDataBean.DataStatus().apply {
            protocolStateCode = body[2].toUInt()
            protocolCode = body[4].toUInt()
            protocolDetectionCode = body[11].toUInt()
            channelNo = null
        }
    }

    fun temperature(frame: Xj112aFrame): ComDataBean.Temp? {
        if (frame.command != 7 || frame.body.size < 4) return null
        // Big-endian 16-bit value from body bytes 2 and 3. toShort reads it as signed tenths:
        // 0x00FB gives 25.1, which rounds to 25, and 0xFF9C gives -10.0, which becomes -10.
        val value = (frame.body[2].toUInt() shl 8) or frame.body[3].toUInt()
        return ComDataBean.Temp().apply {
            address = frame.address
            cabinetTemp = (value.toShort() / 10.0).roundToInt()
        }
    }

    fun version(frame: Xj112aFrame): ComDataBean.Version? {
        val id = id(frame) ?: return null
        return ComDataBean.Version().apply { Version = id.joinToString("") { "%02X".format(it.toUInt()) } }
    }

    private fun Byte.toUInt(): Int = toInt() and 0xff
}
