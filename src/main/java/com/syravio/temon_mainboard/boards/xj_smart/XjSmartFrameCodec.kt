/*
 * Converts between field values and a 30-byte frame held as 60 hex characters. Byte 0 is 0xDB and
 * bytes 1 to 3 hold the encoded stamp. Bytes 4 to 11 hold the board bytes and bytes 12 to 27 the
 * payload, both XORed with the stamp's mask, and bytes 28 and 29 hold the CRC. decode and encode
 * share normalize, the XOR helper and crcHex, and both return null unless boardId resolves to
 * exactly 8 bytes.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Locale

/** 30 字节、以 `DB` 开头的加密帧编解码器。*/
public object XjSmartFrameCodec {
    public const val FRAME_BYTES: Int = 30
    public const val FRAME_HEX_LENGTH: Int = FRAME_BYTES * 2
    public const val PAYLOAD_BYTES: Int = 16

    private fun Byte.toUnsigned(): Int = toInt() and 0xff

    private fun Int.byteHex(): String = String.format(Locale.US, "%02X", this and 0xff)

    /**
     * Whitespace is removed anywhere in the text, then a non-empty, even-length run of hex digits
     * is required; "db 0a" becomes "DB0A".
     */
    private fun normalize(value: String?): String? {
        val candidate = value?.filterNot(Char::isWhitespace)?.uppercase(Locale.US).orEmpty()
        return candidate.takeIf {
            it.isNotEmpty() &&
                it.length % 2 == 0 &&
                it.all { ch -> ch in '0'..'9' || ch in 'A'..'F' }
        }
    }

    private fun decodeHex(value: String): ByteArray? {
        val hex = normalize(value) ?: return null
        return runCatching { SerialDataUtils.HexToByteArr(hex) }.getOrNull()
    }

    private fun ByteArray.toHex(): String = joinToString("") { it.toUnsigned().byteHex() }

    /**
     * XOR with the same mask undoes itself, so this one helper serves both encode and decode.
     */
    private fun ByteArray.xor(mask: Int): ByteArray =
        ByteArray(size) { index -> (this[index].toUnsigned() xor mask).toByte() }

    public fun crcHex(bytes: ByteArray): String =
        CRC16Util.getCrc(CRC16Util.calcCrc16(bytes)).uppercase(Locale.US)

    public fun decode(hex: String?, boardId: String): XjSmartFrame? {
        val frameHex = normalize(hex) ?: return null
        if (frameHex.length != FRAME_HEX_LENGTH || !frameHex.startsWith("DB")) return null
        val frame = decodeHex(frameHex) ?: return null

        val stamp = XjSmartStamp.decode(
            frame[1].toUnsigned(),
            frame[2].toUnsigned(),
            frame[3].toUnsigned(),
        )

        // The CRC covers the first 28 bytes, with the real hour, minute and second in place of the
        // encoded stamp bytes, mirroring the CRC input that encode builds; copyOfRange leaves
        // frame itself unchanged.
        val crcInput = frame.copyOfRange(0, FRAME_BYTES - 2).also {
            it[1] = stamp.realHour.toByte()
            it[2] = stamp.realMinute.toByte()
            it[3] = stamp.realSecond.toByte()
        }
        // The CRC is compared as text, so only a match with crcHex's uppercase output passes.
        if (frameHex.takeLast(4) != crcHex(crcInput)) return null

        val board = XjSmartBoardId.resolve(boardId) ?: return null
        if (board.size != 8) return null
        // Bytes 12 to 27 decrypt to the address, the command and 14 data values.
        val plainPayload = frame.copyOfRange(12, FRAME_BYTES - 2)
            .xor(stamp.xorMask)
        frame.copyOfRange(4, 12).xor(stamp.xorMask)

        return XjSmartFrame(
            stamp = stamp,
            address = plainPayload[0].toUnsigned(),
            command = plainPayload[1].toUnsigned(),
            data = IntArray(14) { index -> plainPayload[index + 2].toUnsigned() },
            hex = frameHex,
        )
    }

    public fun encode(
        address: Int,
        command: Int,
        data: IntArray = IntArray(14),
        boardId: String,
        stamp: XjSmartStamp,
    ): String? {
        // Fewer than 14 data values leave the remaining payload bytes zero.
        if (address !in 1..4 || command !in 0..255 || data.size > 14) return null
        val board = XjSmartBoardId.resolve(boardId) ?: return null
        if (board.size != 8) return null

        val payload = ByteArray(PAYLOAD_BYTES).also { plain ->
            plain[0] = address.toByte()
            plain[1] = command.toByte()
            data.forEachIndexed { index, value ->
                if (value !in 0..255) return null
                plain[index + 2] = value.toByte()
            }
        }
        val encryptedBoard = board.xor(stamp.xorMask)
        val encryptedPayload = payload.xor(stamp.xorMask)
        val crcInput = byteArrayOf(
            0xdb.toByte(),
            stamp.realHour.toByte(),
            stamp.realMinute.toByte(),
            stamp.realSecond.toByte(),
        ) + encryptedBoard + encryptedPayload
        val crc = crcHex(crcInput)
        // The marker, the three stamp bytes, 8 board bytes and 16 payload bytes give 56 hex
        // characters, and the CRC completes the 60 that decode checks for.
        return buildString {
            append(0xdb.byteHex())
            append(stamp.encodedHour.byteHex())
            append(stamp.encodedMinute.byteHex())
            append(stamp.encodedSecond.byteHex())
            append(encryptedBoard.toHex())
            append(encryptedPayload.toHex())
            append(crc)
        }
    }
}
