/*
 * Builds and checks frames held as uppercase hex strings. frame writes STX, a big-endian length,
 * command, session and data, then a big-endian 16-bit sum of everything after STX; parse undoes
 * this and returns null on any mismatch. Both use normalize and the same sum, so frames built here
 * parse back.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Locale

/**

 * 芙吉协议帧编解码器。

 *

 * 帧结构固定为 `STX + LEN(2) + CMD + SESSION + DATA + SUM(2)`，其中

 * `LEN` 为从 `LEN` 到 `DATA` 的字节数，校验和从 `LEN` 开始累加。

 */

object FujiFrameCodec {

    const val STX = 0x02

    const val MIN_FRAME_BYTES = 7

    const val MAX_FRAME_BYTES = 1024



    private const val MIN_LENGTH_FIELD = 4

    /**
     * Largest LEN, since a frame is LEN + 3 bytes: 1021 + 3 = 1024.
     */
    private const val MAX_LENGTH_FIELD = MAX_FRAME_BYTES - 3

    private val hexPattern = Regex("^[0-9A-F]+$")



    /**
     * Strips all whitespace and uppercases; returns null for null, empty, odd-length or non-hex
     * input, so callers can convert the text to bytes directly.
     */
    fun normalize(hexData: String?): String? {

    val normalized = hexData.orEmpty()

        .filterNot { it.isWhitespace() }

        .uppercase()

    return normalized

        .takeIf { it.isNotEmpty() && it.length % 2 == 0 && hexPattern.containsMatchIn(it) }

}



    /**
     * Sums each byte modulo 0x10000 and renders four hex digits, e.g. body "00041001" gives 0x15,
     * so "0015".
     */
    fun checksum(body: String): String? {

        val normalized = normalize(body) ?: return null

        var sum = 0

        SerialDataUtils.HexToByteArr(normalized).forEach { byte ->

            sum = (sum + (byte.toInt() and 0xFF)) and 0xFFFF

        }

        return "%04X".format(sum)

    }



    /**
     * Returns null if any value is outside 0..255 or data exceeds 1017 bytes. Example: command
     * 0x10, session 0x01 and no data give LEN 4, sum 0x15 and "02000410010015".
     */
    fun frame(command: Int, sessionId: Int, data: IntArray = IntArray(0)): String? {

        if (command !in BYTE_RANGE || sessionId !in BYTE_RANGE) return null

        if (data.any { it !in BYTE_RANGE }) return null

        val lengthFieldSize = data.size + 4

        if (lengthFieldSize > MAX_LENGTH_FIELD) return null

        val body = IntArray(lengthFieldSize).apply {

            this[0] = (lengthFieldSize ushr 8) and 0xFF

            this[1] = lengthFieldSize and 0xFF

            this[2] = command

            this[3] = sessionId

            data.copyInto(this, 4)

        }

        var sum = 0

        body.forEach { value -> sum = (sum + value) and 0xFFFF }

        val frame = IntArray(body.size + 3).apply {

            this[0] = STX

            body.copyInto(this, 1)

            this[lastIndex - 1] = sum ushr 8

            this[lastIndex] = sum and 0xFF

        }

        return frame.toHex()

    }



    fun parse(hexData: String?): FujiFrame? {

        val normalized = normalize(hexData) ?: return null

        if (normalized.length < MIN_FRAME_BYTES * 2) return null

        val bytes = SerialDataUtils.HexToByteArr(normalized)

            .map { it.toInt() and 0xFF }

            .toIntArray()

        if (bytes[0] != STX) return null

        val lengthFieldValue = (bytes[1] shl 8) or bytes[2]

        if (lengthFieldValue !in MIN_LENGTH_FIELD..MAX_LENGTH_FIELD) return null

        // The length field must account for exactly the received bytes, which rejects both
        // truncated and trailing data.
        if (bytes.size != lengthFieldValue + 3) return null

        val checksumIndex = bytes.size - 2

        var sum = 0

        for (index in 1 until checksumIndex) {

            sum = (sum + bytes[index]) and 0xFFFF

        }

        val checksum = (bytes[checksumIndex] shl 8) or bytes[checksumIndex + 1]

        if (sum != checksum) return null

        return FujiFrame(normalized, bytes)

    }



    private fun IntArray.toHex(): String = joinToString(separator = "") {

        "%02X".format(it and 0xFF)

    }



    private val BYTE_RANGE = 0..255

}
