/*
 * Collects bytes from hex text or raw reads across calls into a shared pending buffer and pulls
 * out checksum-valid five-byte responses. All public methods are synchronized on the instance, so
 * feeds from different threads do not interleave inside the buffer. Call reset to drop partial
 * data.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol

class ZjTcnSdSpringDecoder {

    private val pending = mutableListOf<Int>()

    @Synchronized
    fun append(hex: String?): List<ZjTcnSdSpringResponse> {
        val clean = hex.orEmpty().filterNot { it.isWhitespace() }
        if (clean.isEmpty() || clean.length % 2 != 0 || !clean.matches(Regex("[0-9A-Fa-f]+"))) {
            return emptyList()
        }
        clean.chunked(2).forEach { pair ->
            pending += pair.toInt(16)
        }
        return drain()
    }

    @Synchronized
    fun append(bytes: ByteArray, length: Int = bytes.size): List<ZjTcnSdSpringResponse> {
        for (index in 0 until length.coerceIn(0, bytes.size)) {
            pending += bytes[index].toInt() and 0xFF
        }
        return drain()
    }

    @Synchronized
    fun reset() {
        pending.clear()
    }

    /**
     * A window that fails the checksum drops one byte to resync. With 00 01 5D 05 AA 0D, the 00 is
     * discarded and the next five bytes decode. Fewer than five leftover bytes wait for the next
     * append.
     */
    private fun drain(): List<ZjTcnSdSpringResponse> {
        val responses = mutableListOf<ZjTcnSdSpringResponse>()
        while (pending.size >= FRAME_SIZE) {
            val response = ZjTcnSdSpringCodec.decodeResponse(pending.take(FRAME_SIZE).toIntArray())
            if (response != null) {
                responses += response
                repeat(FRAME_SIZE) {
                    pending.removeAt(0)
                }
            } else {
                pending.removeAt(0)
            }
        }
        if (pending.size > 256) {
            pending.subList(0, pending.size - 256).clear()
        }
        return responses
    }

    private companion object {
        private const val FRAME_SIZE = 5
    }
}
