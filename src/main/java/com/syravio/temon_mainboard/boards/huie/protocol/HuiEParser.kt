/*
 * Turns decoded HuiE frames into board status and version objects. Each overload that takes a hex
 * string decodes it with HuiEFrameCodec, returns null when decoding fails, and otherwise passes
 * the frame to the matching overload. A frame is recognised by its command value together with an
 * exact or minimum length, and a frame that does not match gives null rather than an exception. A
 * vend result holds a status and a 14-byte order code, read from an offset that depends on the
 * command.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

import com.syravio.temon_mainboard.model.ComDataBean
import java.util.Locale
import unnamed.ProtocolCharsets

object HuiEParser {
    private const val CHECK_FREE_RESPONSE_BYTES = 10
    private const val LOCK_ORDER_START = 8
    private const val LOCK_RESULT_FRAME_BYTES = 25
    private const val MOTOR_ORDER_START = 9
    private const val MOTOR_RESULT_FRAME_BYTES = 40
    /**
     * Fixed width of the order code, shared by the lock and motor layouts through orderCode.
     */
    private const val ORDER_CODE_BYTES = 14
    private const val VERSION_FRAME_BYTES = 70

    fun isValidFrame(hexData: String?): Boolean {
        return HuiEFrameCodec.decode(hexData) != null
    }

    fun isCheckFreeResponse(frame: HuiEFrame): Boolean {
        return frame.bytes.size >= CHECK_FREE_RESPONSE_BYTES &&
            frame.command == 128
    }

    fun isMotorRequest(frame: HuiEFrame): Boolean {
        return frame.command in setOf(96, 112) &&
            frame.bytes.size == MOTOR_RESULT_FRAME_BYTES &&
            frame.bytes[7] == frame.bytes[8]
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = HuiEFrameCodec.decode(hexData) ?: return null
        return parseSpring(frame)
    }

    fun parseSpring(frame: HuiEFrame): ComDataBean.DataStatus? {
        return parseVendResult(frame)?.status
    }

    fun parseVendResult(frame: HuiEFrame): HuiEVendResult? {
        return when {
            // Lock vend result
            frame.command == 80 &&
                frame.bytes.size == LOCK_RESULT_FRAME_BYTES -> {
                val status = ComDataBean.DataStatus()
                status.protocolStateCode = frame.command
                status.protocolCode = frame.bytes[7].toInt()
                status.channelNo = frame.bytes[6].toInt()
                // The order code starts at byte 8 and ends at byte 21, inside the 25-byte lock
                // frame.
                HuiEVendResult(status, orderCode(frame, LOCK_ORDER_START))
            }

            // Motor vend result
            frame.command in setOf(96, 112) &&
                frame.bytes.size == MOTOR_RESULT_FRAME_BYTES -> {
                val status = ComDataBean.DataStatus()
                status.protocolStateCode = frame.command
                status.protocolCode = frame.bytes[8].toInt()
                status.protocolDetectionCode = frame.bytes[23].toInt()
                status.channelNo = frame.bytes[6].toInt()
                // The order code takes bytes 9 through 22, just before the detection code at byte
                // 23.
                HuiEVendResult(status, orderCode(frame, MOTOR_ORDER_START))
            }

            else -> null
        }
    }

    fun parseVersion(hexData: String?): ComDataBean.Version? {
        val frame = HuiEFrameCodec.decode(hexData) ?: return null
        return parseVersion(frame)
    }

    fun parseVersion(frame: HuiEFrame): ComDataBean.Version? {
        // The 70-byte minimum guarantees that copyOfRange(7, 67) below stays in bounds.
        if (frame.command != 143 || frame.bytes.size < VERSION_FRAME_BYTES) {
            return null
        }

        val protocolVersion = frame.bytes[5].toInt()
        // MCU version text is zero-terminated within bytes 7..66
        val mcuVersion = frame.bytes.copyOfRange(7, 67)
            .takeWhile { it != 0 }
            .map { it.toByte() }
            .toByteArray()
            .toString(ProtocolCharsets.charset)
            .trim()
        val version = buildString {
            append("protocol=")
            // A protocol byte of 18 becomes "protocol=12", and MCU text "V1" makes it
            // "protocol=12,mcu=V1".
            append(String.format(Locale.US, "%02X", protocolVersion))
            if (mcuVersion.isNotEmpty()) {
                append(",mcu=")
                append(mcuVersion)
            }
        }
        return ComDataBean.Version().also { it.Version = version }
    }

    private fun orderCode(frame: HuiEFrame, start: Int): String {
        // Unlike the MCU version text, the order code is not cut at a zero byte, so any padding
        // stays in the string.
        return frame.bytes.slice(start until start + ORDER_CODE_BYTES)
            .map { it.toByte() }
            .toByteArray()
            .toString(ProtocolCharsets.charset)
    }
}
