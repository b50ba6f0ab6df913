/*
 * Rebuilds CRC-valid frames from hex data that arrives in pieces, keeping unconsumed characters in
 * a buffer between calls. Each append rescans from the start, using the codec's per-command
 * lengths and CRC check, and both public methods are synchronized on the instance.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

/**
 * 该类从分段到达的Hex数据中拼接并提取CRC校验通过的完整帧。
 */
class Kkit808FrameDecoder {
    /**
     * Holds normalized hex not yet consumed as a frame.
     */
    private var buffer: String = ""

    /**
    * 缓冲区过长时只保留最近一个最大帧长度的数据。
    */
    private fun trimBuffer() {
        // 15 bytes is 30 hex characters.
        if (buffer.length > MAX_FRAME_BYTES * 2) {
            buffer = buffer.takeLast(MAX_FRAME_BYTES * 2)
        }
    }

    /**
    * 追加新数据并取出其中已完整的帧。
    
    * @param hexData 新收到的Hex数据。
    * @return 返回本次解析出的帧列表。
    */
    @Synchronized
    fun append(hexData: String?): List<String> {
        val normalized = Kkit808FrameCodec.normalize(hexData) ?: return emptyList()
        buffer += normalized

        val completedFrames = mutableListOf<String>()
        var index = 0

        while (index + 4 <= buffer.length) {
            val command = buffer.substring(index + 2, index + 4).toIntOrNull(16)
            val supportedLengths = command?.let(Kkit808FrameCodec::supportedLengths) ?: intArrayOf()
            if (supportedLengths.isEmpty()) {
                index += 2
                continue
            }

            val availableBytes = (buffer.length - index) / 2
            val frame = supportedLengths.asList().firstNotNullOfOrNull { byteLength ->
                if (availableBytes < byteLength) {
                    return@firstNotNullOfOrNull null
                }

                val endIndex = index + byteLength * 2
                buffer.substring(index, endIndex).takeIf(Kkit808FrameCodec::hasValidCrc)
            }

            if (frame == null) {
                // 数据还不够一帧时等待后续数据
                if (availableBytes < supportedLengths.maxOf { it }) {
                    buffer = buffer.drop(index)
                    trimBuffer()
                    return completedFrames
                }
                index += 2
                continue
            }

            completedFrames += frame
            buffer = buffer.drop(index + frame.length)
            // Consumed bytes are dropped, so scanning restarts at the new buffer start.
            index = 0
        }

        buffer = if (index > 0) buffer.drop(index) else buffer
        // Fewer than two bytes remain here, so at most the final byte is kept as a possible frame
        // start.
        buffer = buffer.takeLast(2)
        return completedFrames
    }

    @Synchronized
    /**
    * 清空缓冲区，丢弃尚未完整的数据。
    */
    fun reset() {
        buffer = ""
    }

    private companion object {
        /**
        * 单帧最大字节数。
        */
        private const val MAX_FRAME_BYTES = 15
    }
}
