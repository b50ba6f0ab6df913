/*
 * Checks and decodes Dida reply frames given as hex strings. checkedFrame strips whitespace,
 * decodes the bytes and checks the header, the length field against the real size, the CR LF
 * trailer and the checksum shared with DidaCommandBuilder. parseSpring then classifies the frame
 * by size and command byte and fills a DataStatus. The result code comes from byte 7 only for
 * motor replies, and the channel comes from parseChannel.
 */
package com.syravio.temon_mainboard.boards.dida.protocol

import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.model.ComDataBean

object DidaParser {
    const val COMMAND_ACK = 0xF0
    const val COMMAND_LOCK_RESULT = 0x50
    const val COMMAND_MOTOR_RESULT = 0x60
    private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

    fun isValidFrame(hexData: String?): Boolean {
        return checkedFrame(hexData) != null
    }

    fun parseSpring(
        hexData: String?,
        boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT,
    ): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        val stateCode = when {
            // Size and command byte must both match. For example, a 25-byte frame with command
            // 0x60 is rejected.
            frame.size == 23 && frame[4] == COMMAND_ACK -> COMMAND_ACK
            frame.size == 25 && frame[4] == COMMAND_LOCK_RESULT -> COMMAND_LOCK_RESULT
            frame.size == 40 && frame[4] == COMMAND_MOTOR_RESULT -> COMMAND_MOTOR_RESULT
            else -> return null
        }
        return ComDataBean.DataStatus().apply {
            this.protocolStateCode = stateCode
            this.protocolCode = frame[7].takeIf { stateCode == COMMAND_MOTOR_RESULT }
            // Decodes the hex a second time. ACK frames are 23 bytes, so they get a null channel.
            this.channelNo = parseChannel(
                hexData = hexData,
                boardMaxAisleCount = boardMaxAisleCount,
            )
        }
    }

    fun parseChannel(
        hexData: String?,
        boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT,
    ): Int? {
        val frame = checkedFrame(hexData) ?: return null
        if (frame.size != 25 && frame.size != 40) return null
        // Reverses the builder's split: board 1, local 100 gives channel 200 at the default count.
        return frame[5] * boardMaxAisleCount + frame[6]
    }

    private fun checkedFrame(hexData: String?): IntArray? {
        val value = hexData?.replace(Regex("\\s"), "")?.uppercase().orEmpty()
        // Null input becomes empty and fails here. At least 10 hex characters, which is 5 bytes,
        // and an even length are needed.
        if (value.length < 10 || value.length % 2 != 0) return null

        val frame = SerialDataUtils.HexToByteArr(value)
            .map { it.toInt() and 0xFF }
            .toIntArray()
        if (frame.size < 5 || frame[0] != 0x0D || frame[1] != 0x1D) return null
        // The length is little-endian, so a 40-byte frame must carry 28 00.
        if ((frame[2] or (frame[3] shl 8)) != frame.size) return null
        if (frame[frame.size - 2] != 0x0D || frame[frame.size - 1] != 0x0A) return null
        return frame.takeIf { DidaCommandBuilder.hasValidChecksum(frame) }
    }
}
