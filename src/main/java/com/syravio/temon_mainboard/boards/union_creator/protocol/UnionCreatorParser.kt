/*
 * Interprets hex-encoded replies from the board. `decodeHex` turns text into bytes, `frames`
 * splits them with a fresh decoder so no partial data carries over between calls, and `valid`
 * checks the header and checksum before each command-specific reader accepts a frame. Each reader
 * returns false or null rather than throwing on a wrong command, bad checksum or short frame.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

object UnionCreatorParser {
    private val PRINTABLE_ASCII = 0x20..0x7E

    fun decodeHex(value: String?): ByteArray? {
        // Whitespace is stripped, so "80 04 09" is accepted, while null or blank input returns
        // null.
        val text = value.orEmpty().filterNot(Char::isWhitespace)
        if (
            text.isEmpty() ||
            text.length % 2 != 0 ||
            !text.matches(Regex("[0-9A-Fa-f]+"))
        ) return null
        return ByteArray(text.length / 2) { index ->
            text.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    fun frames(hexData: String?): List<ByteArray> =
        decodeHex(hexData)?.let { UnionCreatorFrameDecoder().append(it) }.orEmpty()

    fun valid(frame: ByteArray): Boolean =
        frame.size >= 6 &&
            frame[0].unsigned() == 0x80 &&
            frame[1].unsigned() == 0x04 &&
            frame[2].unsigned() == 0x09 &&
            UnionCreatorCommandBuilder.checksum(frame, frame.lastIndex) == frame.last()

    fun command(frame: ByteArray): Int = frame.getOrNull(3)?.unsigned() ?: -1

    fun isVendAck(frame: ByteArray, channel: Int? = null): Boolean {
        if (!valid(frame) || command(frame) != UnionCreatorCommandBuilder.COMMAND_VEND) {
            return false
        }
        // The channel is matched against byte 5, the first data byte, and a null channel accepts
        // any vend acknowledgement.
        return channel == null || frame.getOrNull(5)?.unsigned() == channel
    }

    fun version(frame: ByteArray): String? {
        if (!valid(frame) || command(frame) != UnionCreatorCommandBuilder.COMMAND_VERSION) {
            return null
        }
        // The range runs from after the length byte up to the checksum, non-printable bytes are
        // dropped, and an all-unprintable payload yields null.
        return frame.copyOfRange(5, frame.lastIndex)
            .map { it.unsigned() }
            .filter { it in PRINTABLE_ASCII }
            .map(Int::toChar)
            .joinToString("")
            .ifEmpty { null }
    }

    fun status(frame: ByteArray): UnionCreatorStatus? {
        if (!valid(frame) || command(frame) != UnionCreatorCommandBuilder.COMMAND_CYCLE) return null
        // Fields are read at indexes 25 to 29, so at least 31 bytes are needed to leave room for
        // the checksum.
        if (frame.size < 31) return null
        val signal = frame[25].unsigned()
        val gateFlags = frame[26].unsigned()
        // The closed bit is tested first, so a frame with both 0x08 and 0x04 set reports CLOSED,
        // and one with neither set reports MOVING.
        val gateState = when {
            gateFlags and 0x08 != 0 -> UnionCreatorStatus.GateState.CLOSED
            gateFlags and 0x04 != 0 -> UnionCreatorStatus.GateState.OPEN
            else -> UnionCreatorStatus.GateState.MOVING
        }
        return UnionCreatorStatus(
            state = frame[27].unsigned(),
            channel = frame[28].unsigned(),
            temperature = frame[29].unsigned(),
            doorClosed = signal and 0x01 != 0,
            gate = gateState
        )
    }

    private fun Byte.unsigned(): Int = toInt() and 0xFF
}
