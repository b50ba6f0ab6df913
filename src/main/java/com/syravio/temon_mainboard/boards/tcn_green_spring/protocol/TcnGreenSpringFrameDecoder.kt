/*
 * Reassembles five-byte response frames from serial data that may arrive in arbitrary chunks. Both
 * append overloads push unsigned byte values into a shared pending buffer, trim it to its newest
 * bytes, and then drain every complete frame whose fifth byte matches the checksum. Bytes that
 * fail the check are skipped one at a time, and the bytes of an incomplete frame wait for a later
 * append or reset.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring.protocol

class TcnGreenSpringFrameDecoder {

    private val pending = mutableListOf<Int>()

    fun append(hexData: String?): List<TcnGreenSpringFrame> {
        val normalized = hexData?.filterNot { it.isWhitespace() }.orEmpty()
        // Empty or odd-length hex input is dropped whole, and pending stays unchanged.
        if (normalized.isEmpty() || normalized.length % 2 != 0) return emptyList()

        // A non-hex pair makes toInt throw, so the whole chunk is discarded rather than partly
        // buffered.
        val bytes = runCatching {
            ByteArray(normalized.length / 2) { index ->
                normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull() ?: return emptyList()

        return append(bytes)
    }

    @Synchronized
    fun append(data: ByteArray, length: Int = data.size): List<TcnGreenSpringFrame> {
        // Out-of-range lengths are clamped; length 10 on a 6-byte array reads 6 bytes, and a
        // negative length reads none.
        val safeLength = length.coerceIn(0, data.size)
        for (index in 0 until safeLength) {
            pending.add(data[index].toInt() and 0xff)
        }
        // Only the newest 256 bytes are kept, and the oldest are removed first.
        if (pending.size > MAX_BUFFER_BYTES) {
            pending.subList(0, pending.size - MAX_BUFFER_BYTES).clear()
        }
        return drain()
    }

    @Synchronized
    fun reset() {
        pending.clear()
    }

    private fun drain(): List<TcnGreenSpringFrame> {
        val frames = mutableListOf<TcnGreenSpringFrame>()
        while (pending.size >= FRAME_SIZE) {
            // The fifth byte is the low byte of the sum of the first four.
            val checksum = (pending[0] + pending[1] + pending[2] + pending[3]) and 0xff
            // For example, 01 02 03 04 must be followed by 0A to count as a frame.
            if (pending[4] != checksum) {
                // Dropping a single byte lets the scan resync on a frame that starts mid-buffer.
                pending.removeAt(0)
                continue
            }

            frames += TcnGreenSpringFrame(
                address = pending[0],
                state = pending[1],
                error = pending[2],
                detail = pending[3],
                checksum = pending[4]
            )
            pending.subList(0, FRAME_SIZE).clear()
        }
        return frames
    }

    private companion object {
        private const val FRAME_SIZE = 5
        private const val MAX_BUFFER_BYTES = 256
    }
}
