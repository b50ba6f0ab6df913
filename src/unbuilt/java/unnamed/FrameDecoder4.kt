/*
 * Decodes board frames into vend results and version text, choosing the layout by frame.fifthByte
 * together with the byte count. parseHex and toHeader go through parseFrame and keep only the
 * status. They return null when the frame doesn't parse or matches no layout.
 */
package unnamed

import java.util.Locale

object FrameDecoder4 {

    private const val LOCK_RESULT_FRAME_BYTES = 25

    private const val MOTOR_RESULT_FRAME_BYTES = 40

    private const val VERSION_FRAME_BYTES = 70

    private const val LOCK_ORDER_START = 8

    private const val MOTOR_ORDER_START = 9

    private const val ORDER_CODE_BYTES = 14

    fun parseHex(hexData: String?): ProtocolInfo? {
        return FrameCodec3.parseFrame(hexData)?.let { toHeader(it) }
    }

    fun toHeader(frame: HexFrame): ProtocolInfo? {
        return parseFrame(frame)?.status
    }

    fun parseFrame(frame: HexFrame): VendResult? {
        return when {
            // Layout 80 needs exactly 25 bytes and reads the code from byte 7, the channel from
            // byte 6 and the order code from bytes 8..21.
            frame.fifthByte == 80 &&
                    frame.bytes.size == LOCK_RESULT_FRAME_BYTES -> {
                VendResult(
                    status = ProtocolInfo().apply {
                        protocolStateCode = frame.fifthByte
                        protocolCode = frame.bytes[7]
                        channelNo = frame.bytes[6]
                    },
                    orderCode = readAsciiString(frame, LOCK_ORDER_START)
                )
            }

            // Layout 96 needs exactly 40 bytes and reads the code from byte 8, the detection code
            // from byte 23, the channel from byte 6 and the order code from bytes 9..22.
            frame.fifthByte == 96 &&
                    frame.bytes.size == MOTOR_RESULT_FRAME_BYTES -> {
                VendResult(
                    status = ProtocolInfo().apply {
                        protocolStateCode = frame.fifthByte
                        protocolCode = frame.bytes[8]
                        protocolDetectionCode = frame.bytes[23]
                        channelNo = frame.bytes[6]
                    },
                    orderCode = readAsciiString(frame, MOTOR_ORDER_START)
                )
            }

            else -> null
        }
    }

    fun parseVersion(frame: HexFrame): ExtraInfo? {
        if (
            frame.fifthByte != 143 ||
            frame.bytes.size < VERSION_FRAME_BYTES
        ) {
            return null
        }

        // The MCU text is bytes 7..66 up to the first zero, decoded as UTF-8 and trimmed. A
        // protocol byte of 10 gives "protocol=0A", and the ",mcu=" part is left out when the text
        // is empty.
        val protocol = frame.bytes[5]
        val mcu = frame.bytes
            .slice(7 until 67)
            .takeWhile { it != 0 }
            .map { it.toByte() }
            .toByteArray()
            .toString(Charsets.UTF_8)
            .trim()

        return buildString {
            append("protocol=")
            append(String.format(Locale.US, "%02X", protocol))
            if (mcu.isNotEmpty()) {
                append(",mcu=")
                append(mcu)
            }
        }.let { ExtraInfo().apply { info = it } }
    }

    fun isMotorFrameValid(frame: HexFrame): Boolean {
        // Beyond the motor layout check, bytes 7 and 8 must hold the same value.
        return frame.fifthByte == 96 &&
                frame.bytes.size == MOTOR_RESULT_FRAME_BYTES &&
                frame.bytes[7] == frame.bytes[8]
    }

    fun readAsciiString(frame: HexFrame, start: Int): String {
        // Reads 14 bytes from start without stopping at zeros, so start+14 must fit in the frame.
        // Both layouts above fit, since 22 ≤ 25 and 23 ≤ 40.
        val bytes = frame.bytes
            .slice(start until start + ORDER_CODE_BYTES)
            .map { it.toByte() }
            .toByteArray()
        return String(bytes, Charsets.UTF_8)
    }
}
