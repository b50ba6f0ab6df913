/*
 * Reassembles frames from hex text that may arrive in pieces, keeping unconsumed text in pending
 * between calls. parseFrames appends each chunk, aligns on a start marker, checks the length field
 * and hands complete candidates to FrameCodec.parseFrame. Data that fails these checks is dropped
 * two characters, one byte, at a time. findStartMarker and findNextFrame search pending,
 * trimBuffer caps its size after each call, and clear empties it.
 */
package unnamed

class FrameParser2 {

    /**
     * Hex characters not yet consumed; parseFrames and clear lock the instance while they change
     * it.
     */
    private val pending = StringBuilder()

    // A frame starts with the byte 0x02, the next two bytes hold its length and the whole frame spans length + 3 bytes.
    @Synchronized
    fun parseFrames(hexData: String?): List<ParsedFrame> {
        // A null from normalizeHex returns no frames and leaves pending unchanged.
        val normalized = FrameCodec.normalizeHex(hexData) ?: return emptyList()
        pending.append(normalized)

        val frames = mutableListOf<ParsedFrame>()

        while (pending.length >= 2) {
            val startIndex = findStartMarker()
            // With no marker left, nothing can begin a frame, so all buffered text is discarded.
            if (startIndex < 0) {
                pending.clear()
                break
            }

            if (startIndex > 0) {
                pending.delete(0, startIndex)
            }

            // Six characters are needed to read the marker byte plus the two-byte length.
            if (pending.length < 6) break

            val frameLength = pending.substring(2, 6).toIntOrNull(16)
            // A length of 0x0005 gives 8 bytes, or 16 hex characters; a length below 4 or a total
            // over 1024 bytes drops only the marker byte and rescans.
            if (frameLength == null || frameLength < 4 || frameLength + 3 > 1024) {
                pending.delete(0, 2)
                continue
            }

            val totalLength = (frameLength + 3) * 2

            // If a later complete, parseable frame exists, the incomplete one is treated as broken
            // and skipped up to it; otherwise parsing waits for more data.
            if (pending.length < totalLength) {
                val nextFrameIndex = findNextFrame()
                if (nextFrameIndex > 0) {
                    pending.delete(0, nextFrameIndex)
                    continue
                }
                break
            }

            val candidate = pending.substring(0, totalLength)
            val frame = FrameCodec.parseFrame(candidate)

            if (frame != null) {
                frames.add(frame)
                pending.delete(0, totalLength)
            } else {
                pending.delete(0, 2)
            }
        }

        trimBuffer()
        return frames
    }

    fun findNextFrame(): Int {
        // Starts past the marker at index 0, which belongs to the frame being checked.
        var offset = 2
        while (true) {
            val index = findStartMarker(offset)
            if (index < 0 || index + 6 > pending.length) return -1

            val length = pending.substring(index + 2, index + 6)
                .toIntOrNull(16)
            if (length != null && length >= 4 && length + 3 <= 1024) {
                val total = (length + 3) * 2
                if (index + total <= pending.length) {
                    val candidate = pending.substring(index, index + total)
                    if (FrameCodec.parseFrame(candidate) != null) {
                        return index
                    }
                }
            }
            offset = index + 2
        }
    }

    fun findStartMarker(startFrom: Int = 0): Int {
        // Odd offsets are rounded up so matches stay on byte boundaries; for example, 3 becomes 4.
        var i = startFrom + (startFrom % 2)

        while (i + 1 < pending.length) {
            if (pending[i] == '0' && pending[i + 1] == '2') {
                return i
            }
            i += 2
        }
        return -1
    }

    @Synchronized
    fun clear() {
        pending.clear()
    }

    fun trimBuffer() {
        // Keeps only the newest 2048 characters, which is 1024 bytes, the largest total a frame
        // may have.
        if (pending.length > 2048) {
            pending.delete(0, pending.length - 2048)
        }
    }
}
