/*
 * Parses Fuji-family hex frames with FujiFrameCodec and turns those whose command belongs to the
 * given FujiProtocolVariant into ComDataBean results. Every public method re-parses its hex string
 * through checkedFrame, so no state is kept between calls. The result types are version text,
 * temperatures, stock flags per channel, and a status for acknowledgement, poll or vend frames.
 * Any frame with the wrong command, sub-command or length yields null rather than an error.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

import com.syravio.temon_mainboard.model.ComDataBean
import java.nio.charset.Charset

internal class FujiParser(val variant: FujiProtocolVariant) {
    /**
     * A frame the codec decodes is still rejected when its command is not in variant.allCommands,
     * and every predicate below inherits that filter.
     */
    fun checkedFrame(hexData: String?): FujiFrame? {
        val frame = FujiFrameCodec.parse(hexData) ?: return null
        return frame.takeIf { it.command in variant.allCommands }
    }

    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun isAck(hexData: String?): Boolean = checkedFrame(hexData)?.command == variant.ack

    fun isNak(hexData: String?): Boolean = checkedFrame(hexData)?.command == variant.nak

    fun isPoll(hexData: String?): Boolean = checkedFrame(hexData)?.command == variant.poll

    fun isVendReport(hexData: String?): Boolean = checkedFrame(hexData)?.command == variant.vendReport

    fun isKnownReport(frame: FujiFrame): Boolean = frame.command in variant.reportCommands

    fun sessionId(hexData: String?): Int? = checkedFrame(hexData)?.sessionId

    fun parseVersion(hexData: String?): ComDataBean.Version? {
        val frame = checkedFrame(hexData) ?: return null
        // Version text needs the info-report command and at least one data byte after a 0x0A or
        // 0x1D sub-command byte.
        if (frame.command != variant.infoReport || frame.data.size < 2) return null
        val command = frame.data.firstOrNull()
        if (command != 0x0A && command != 0x1D) return null
        // The bytes after the sub-command are decoded as UTF-8, and surrounding NUL, space, CR and
        // LF are stripped; text that is blank after trimming gives null.
        val version = frame.data.copyOfRange(1, frame.data.size)
            .map { it.toByte() }
            .toByteArray()
            .toString(UTF_8)
            .trim('\u0000', ' ', '\r', '\n')
            .takeIf { it.isNotBlank() }
            ?: return null
        return ComDataBean.Version().apply {
            this.Version = version
        }
    }

    fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val frame = checkedFrame(hexData) ?: return null
        if (frame.command != variant.statusReport || frame.data.size < 4 || frame.data.firstOrNull() != 0x05) {
            return null
        }
        // Data bytes 1 to 3 are read as signed values, so a raw 251 becomes -5. The first value
        // fills both cabinetTemp and tmp1.
        val temps = frame.data.copyOfRange(1, 4).map { it.toSignedByte() }
        return ComDataBean.Temp().apply {
            address = 1
            cabinetTemp = temps[0]
            tmp1 = temps[0]
            tmp2 = temps[1]
            tmp3 = temps[2]
        }
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        return when (frame.command) {
            variant.ack, variant.nak, variant.poll -> ComDataBean.DataStatus().apply {
                protocolStateCode = frame.command
            }
            variant.vendReport -> parseVendReport(frame)
            else -> null
        }
    }

    fun parseInventory(hexData: String?): List<Boolean>? {
        val frame = checkedFrame(hexData) ?: return null
        if (frame.command != variant.statusReport || frame.data.size < 2 || frame.data.firstOrNull() != 0x03) {
            return null
        }
        // For example, data [0x03, 2, 0, 5] gives channelCount 2 and the result [true, false],
        // since only a zero byte maps to true.
        val channelCount = frame.data[1]
        // The count must be between 0 and 150, and the frame must carry that many bytes after the
        // count; otherwise the whole result is null.
        if (channelCount !in 0..150 || frame.data.size < 2 + channelCount) return null
        return (0 until channelCount).map { frame.data[2 + it] == 0 }
    }

    private fun parseVendReport(frame: FujiFrame): ComDataBean.DataStatus? {
        // The result code and channel come from fixed offsets in the raw frame bytes, not in data,
        // so the frame needs at least 32 bytes. A channel byte of 0 leaves channelNo null.
        if (frame.bytes.size <= VEND_CHANNEL_INDEX) return null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = variant.vendReport
            protocolCode = normalizeVendResult(frame.bytes[VEND_RESULT_INDEX])
            channelNo = frame.bytes[VEND_CHANNEL_INDEX].takeIf { it in 1..255 }
        }
    }

    /**
     * Raw codes in the listed ranges are shifted down and all others pass through unchanged. For
     * example, 120 becomes 70, 150 becomes 90, 161 becomes 78, 176 becomes 82 and 0xff becomes 83.
     */
    private fun normalizeVendResult(value: Int): Int =
        when (value) {
            in 113 until 127 -> value - 50
            in 145 until 159 -> value - 60
            in 160 until 164 -> value - 83
            176 -> value - 94
            0xff -> value - 172
            else -> value
        }

    /**
     * Reinterprets an unsigned byte value from 0 to 255 as two's-complement, so 200 becomes -56
     * and 127 stays 127.
     */
    private fun Int.toSignedByte(): Int = if (this >= 128) this - 256 else this

    companion object {
        private const val VEND_RESULT_INDEX = 30
        private const val VEND_CHANNEL_INDEX = 31
        private val UTF_8: Charset = Charsets.UTF_8
    }
}
