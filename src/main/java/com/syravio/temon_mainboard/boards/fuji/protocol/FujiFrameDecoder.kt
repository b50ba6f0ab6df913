/*
 * Accumulates hex chunks from a serial stream and splits out the frames that FujiFrameCodec.parse
 * accepts. append keeps unconsumed input in pending across calls, resyncs on STX bytes at even
 * offsets, and drops one byte at a time when a candidate STX has a bad length or checksum. append
 * and reset synchronize because they share pending.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

/**

 * 流式拼包器，处理分片、粘包和伪校验命中STX。

 */

class FujiFrameDecoder {

    private val pending = StringBuilder()



    @Synchronized

    fun append(hexData: String?): List<FujiFrame> {

        val normalized = FujiFrameCodec.normalize(hexData) ?: return emptyList()

        pending.append(normalized)

        val frames = mutableListOf<FujiFrame>()

        while (pending.length >= 2) {

            // Drops everything before the first STX; if there is none, the whole buffer is
            // discarded.
            val stx = findStxOffset()

            if (stx < 0) {

                pending.clear()

                break

            }

            if (stx > 0) {

                pending.delete(0, stx)

            }

            if (pending.length < 6) {

                break

            }

            val lengthValue = pending.substring(2, 6).toIntOrNull(16)

            // A bad length means this 02 byte was data, so skip only it and rescan.
            if (lengthValue == null || lengthValue !in 4..(FujiFrameCodec.MAX_FRAME_BYTES - 3)) {

                pending.delete(0, 2)

                continue

            }

            val frameLength = (lengthValue + 3) * 2

            if (pending.length < frameLength) {

                // Waiting would stall behind a false STX that claims a long frame; if a later
                // complete, valid frame is already buffered, jump to it.
                val nextStx = findCompleteFrameOffset()

                if (nextStx > 0) {

                    pending.delete(0, nextStx)

                    continue

                }

                break

            }

            val candidate = pending.substring(0, frameLength)

            val frame = FujiFrameCodec.parse(candidate)

            if (frame != null) {

                frames += frame

                pending.delete(0, frameLength)

            } else {

                // On a failed parse, discard one byte rather than the whole span, since a real
                // frame may start inside it.
                pending.delete(0, 2)

            }

        }

        trimPending()

        return frames

    }



    @Synchronized

    fun reset() {

        pending.clear()

    }



    private fun trimPending() {

        // Caps the leftover at 2048 hex chars (1024 bytes), keeping the newest data.
        if (pending.length > FujiFrameCodec.MAX_FRAME_BYTES * 2) {

            pending.delete(0, pending.length - FujiFrameCodec.MAX_FRAME_BYTES * 2)

        }

    }



    private fun findStxOffset(start: Int = 0): Int {

        // Rounds an odd start up so matches stay on byte boundaries, e.g. 3 becomes 4.
        var index = start + start % 2

        while (index + 2 <= pending.length) {

            if (pending[index] == '0' && pending[index + 1] == '2') {

                return index

            }

            index += 2

        }

        return -1

    }



    private fun findCompleteFrameOffset(): Int {

        var stx = findStxOffset(2)

        while (stx >= 0 && stx + 6 <= pending.length) {

            val lengthValue = pending.substring(stx + 2, stx + 6).toIntOrNull(16)

            if (lengthValue != null &&

                lengthValue in 4..(FujiFrameCodec.MAX_FRAME_BYTES - 3)

            ) {

                val frameEnd = stx + (lengthValue + 3) * 2

                if (frameEnd <= pending.length &&

                    FujiFrameCodec.parse(pending.substring(stx, frameEnd)) != null

                ) {

                    return stx

                }

            }

            stx = findStxOffset(stx + 2)

        }

        return -1

    }

}
