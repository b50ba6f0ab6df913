/*
 * Decodes hex-string frames into status, temperature and text results for one protocol variant.
 * The hex-string decoders first call parseFrame, which delegates to FrameCodec and rejects frames
 * whose code is not among the variant's known codes. Each decoder then matches the frame code
 * against one variant field and returns null on a mismatch or a too-short payload.
 */
package unnamed

import java.nio.charset.Charset

class FrameDecoder2(private val variant: FujiProtocol) {
    fun parseFrame(hexData: String?): ParsedFrame? {
        val frame = FrameCodec.parseFrame(hexData) ?: return null
        return if (variant.knownCodes.contains(frame.code)) frame else null
    }

    /**
     * Shifts codes in fixed bands down by a set offset; for example, 120 lies in 113..126 and
     * becomes 70, while 130 is in no band and is returned unchanged.
     */
    fun normalizeCode(rawValue: Int): Int {
        if (113 <= rawValue && rawValue < 127) {
            return rawValue - 50
        } else if (145 <= rawValue && rawValue < 159) {
            return rawValue - 60
        } else if (160 <= rawValue && rawValue < 164) {
            return rawValue - 83
        }
        if (rawValue == 176) {
            return rawValue - 94
        }
        if (rawValue == 255) {
            return rawValue - 172
        }
        return rawValue
    }

    fun decodeStatus(hexData: String?): ProtocolInfo? {
        val frame = parseFrame(hexData) ?: return null
        val code = frame.code

        // Result, speed-finish and ack frames yield only their code, while a vend report needs its
        // data decoded.
        if (code == variant.vendResult || code == variant.speedFinish || code == variant.ack) {
            return ProtocolInfo().apply {
                protocolStateCode = frame.code
            }
        } else if (code == variant.vendReport) {
            return decodeStatusFrame(frame)
        }

        return null
    }


    fun decodeTime(hexData: String?): DeviceTemperature? {
        val frame = parseFrame(hexData) ?: return null
        if (frame.code != variant.statusReport) return null
        if (frame.payload.size < 4) return null
        if (frame.payload[0] != 0x05) return null

        // Bytes 1 to 3 become signed temperatures, so 250 maps to -6.
        val temps = frame.payload.copyOfRange(1, 4).map(::toSignedByte)
        return DeviceTemperature().apply {
            sensorType = 1
            rawTemperature = temps[0]
            temperature = temps[0]
            temperatureSecond = temps[1]
            temperatureThird = temps[2]
        }
    }

    fun decodeStatusFrame(frame: ParsedFrame): ProtocolInfo? {
        // Both index 30 and index 31 are read, so data needs at least 32 entries.
        if (frame.data.size <= VEND_CHANNEL_INDEX) return null
        return ProtocolInfo().apply {
            protocolStateCode = variant.vendReport
            protocolCode = normalizeCode(frame.data[VEND_RESULT_INDEX])
            // A channel value of 0 or above 255 is stored as null.
            channelNo = frame.data[VEND_CHANNEL_INDEX].takeIf { it in 1..255 }
        }
    }

    fun decodeText(hexData: String?): ExtraInfo? {
        val frame = parseFrame(hexData) ?: return null
        if (frame.code != variant.infoReport) return null
        if (frame.payload.size < 2) return null

        // Only payloads tagged 10 or 29 are decoded; the remaining values are read as UTF-8,
        // trimmed of NULs, spaces and line breaks, and dropped if blank.
        return when (frame.payload[0]) {
            10, 29 -> {
                frame.payload
                    .copyOfRange(1, frame.payload.size)
                    .map(Int::toByte)
                    .toByteArray()
                    .toString(UTF_8)
                    .trim('\u0000', ' ', '\r', '\n')
                    .takeUnless(String::isBlank)
                    ?.let {
                        ExtraInfo().apply {
                            text = it
                        }
                    }
            }

            else -> null
        }
    }

    /**
     * Reads 0..255 as two's complement, so 128 gives -128 and 255 gives -1.
     */
    fun toSignedByte(value: Int): Int =
        if (value >= 128) value - 256 else value

    companion object {
        private const val VEND_RESULT_INDEX = 30
        private const val VEND_CHANNEL_INDEX = 31
        private val UTF_8: Charset = Charsets.UTF_8
    }
}
