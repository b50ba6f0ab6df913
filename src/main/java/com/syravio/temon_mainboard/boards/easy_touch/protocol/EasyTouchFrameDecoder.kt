/*
 * Reassembles checksum-checked frames from hex text that arrives in arbitrary chunks. append
 * validates a chunk and adds it to a shared buffer. It then asks getFrameLength how long the frame
 * at the head of the buffer should be and emits that frame if its checksum passes. If the header
 * is unknown or the checksum fails, it drops one byte to resynchronize. Partial frames stay
 * buffered for the next call, and the buffer is trimmed to its newest 1024 hex characters.
 */
package com.syravio.temon_mainboard.boards.easy_touch.protocol

class EasyTouchFrameDecoder {

    /**
     * Unconsumed hex carried between calls; it stays an even length because only even-length
     * chunks are appended and every deletion removes whole bytes.
     */
    private val pending = StringBuilder()

    @Synchronized
    fun append(data: String?): List<String> {
        val clean = data.orEmpty().replace("\\s".toRegex(), "").uppercase()
        // A chunk that is empty, has odd length or contains any non-hex character is dropped whole
        // and leaves the buffer untouched.
        if (clean.isEmpty() || clean.length % 2 != 0 || clean.any { !(it.isDigit() || it in 'A'..'F') }) {
            return emptyList()
        }

        pending.append(clean)
        val frames = mutableListOf<String>()
        // Four hex characters are needed so getFrameLength can read both the header byte and the
        // sub byte.
        while (pending.length >= MIN_FRAME_HEX_LENGTH) {
            val expectedLength = getFrameLength(pending)
            if (expectedLength == null) {
                pending.discardOneByte()
                continue
            }
            // The frame is incomplete, so everything is kept until the next append.
            if (pending.length < expectedLength) break

            val frame = pending.substring(0, expectedLength)
            if (EasyTouchCommandBuilder.hasValidChecksum(frame)) {
                frames.add(frame)
                pending.delete(0, expectedLength)
            } else {
                // On a bad checksum, slide forward one byte so a header hidden inside the rejected
                // data can still be found.
                pending.discardOneByte()
            }
        }
        pending.compactIfTooLong()
        return frames
    }

    fun getFrameLength(data: CharSequence): Int? {
        val hex = data.take(2).toString().toIntOrNull(16) ?: return null
        // Header 0x76 with sub byte 0x00 or 0x15 may be a 3-byte status frame. With fewer than 6
        // characters it returns 6 so the caller waits, and with a valid 3-byte checksum it returns
        // 6. Otherwise it falls through to the table's 16 bytes, which is 32 characters.
        if (hex == 0x76 && data.length >= 4) {
            val subHex = data.subSequence(2, 4).toString()
            when (subHex.toIntOrNull(16) ?: return null) {
                0x00, 0x15 -> {
                    if (data.length < STATUS_FRAME_HEX_LENGTH) return STATUS_FRAME_HEX_LENGTH
                    val candidate = data.subSequence(0, STATUS_FRAME_HEX_LENGTH).toString()
                    if (EasyTouchCommandBuilder.hasValidChecksum(candidate)) return STATUS_FRAME_HEX_LENGTH
                }
            }
        }
        // Byte length is doubled to hex characters, e.g. 0x74 gives 17 bytes, so 34 characters;
        // unlisted headers give null.
        return FRAME_LENGTH_BYTES[hex]?.times(2)
    }

    private companion object {
        const val MAX_PENDING_HEX_LENGTH = 1024
        const val MIN_FRAME_HEX_LENGTH = 4
        const val STATUS_FRAME_HEX_LENGTH = 6

        val FRAME_LENGTH_BYTES = mapOf(
            0x71 to 43,
            0x72 to 72,
            0x73 to 92,
            0x74 to 17,
            0x75 to 151,
            0x76 to 16,
            0x78 to 25,
            0x79 to 60,
            0x7A to 22,
            0x7B to 81,
            0x7C to 34,
            0x7D to 15,
            0x7E to 54,
            0x7F to 102,
        )
    }

    private fun StringBuilder.compactIfTooLong() {
        // Keeps only the newest characters, e.g. 1030 buffered drops the first 6; the cut stays
        // whole bytes since both counts are even.
        if (length <= MAX_PENDING_HEX_LENGTH) return
        delete(0, length - MAX_PENDING_HEX_LENGTH)
    }

    private fun StringBuilder.discardOneByte() {
        delete(0, 2)
    }
}
