/*
 * Builds outgoing frames as uppercase hex strings. It maps business channels 1..20 to column and
 * layer coordinates on a 4 × 5 grid. Decoding is handed to a temporary LyyBoxFrameDecoder.
 */
package com.syravio.temon_mainboard.boards.lyy_box.protocol

/**
 * LYY/乐摇摇盒 FC 55 帧。
 * 校验和覆盖长度+数据。
 */
object LyyBoxFrameCodec {
    const val HEADER_0 = 0xFC
    const val HEADER_1 = 0x55
    const val COLUMNS = 4
    const val LAYERS = 5
    const val MAX_CHANNEL = COLUMNS * LAYERS

    const val COMMAND_VEND = 0x01
    const val COMMAND_READ_ID = 0x02
    const val COMMAND_INIT = 0x03

    /**
     * Channels are numbered along each layer first: column 3, layer 2 gives (2-1)*4+3 = 7. Any
     * input out of range gives null.
     */
    fun channelOf(column: Int, layer: Int): Int? =
        if (column in 1..COLUMNS && layer in 1..LAYERS) (layer - 1) * COLUMNS + column else null

    fun columnLayer(channel: Int): Pair<Int, Int>? {
        if (channel !in 1..MAX_CHANNEL) return null
        val zero = channel - 1
        // This reverses channelOf: channel 7 gives zero = 6, column 6%4+1 = 3 and layer 6/4+1 = 2.
        return (zero % COLUMNS + 1) to (zero / COLUMNS + 1)
    }

    /**
     * The frame is laid out as FC 55, a length byte, the command, the parameters, then a 16-bit
     * checksum with the high byte first. The total size is the parameter count plus 6.
     */
    fun frame(command: Int, parameters: ByteArray): String {
        val data = ByteArray(parameters.size + 1)
        data[0] = command.toByte()
        parameters.copyInto(data, 1)
        val checksum = checksum(data.size, data)
        return ByteArray(data.size + 5).also { frame ->
            frame[0] = HEADER_0.toByte()
            frame[1] = HEADER_1.toByte()
            frame[2] = data.size.toByte()
            data.copyInto(frame, 3)
            frame[frame.lastIndex - 1] = (checksum shr 8).toByte()
            frame[frame.lastIndex] = checksum.toByte()
        }.toHex()
    }

    /**
     * Parameters are the column, then the layer; a channel out of range returns null instead of a
     * frame.
     */
    fun vend(channel: Int): String? {
        val coordinate = columnLayer(channel) ?: return null
        return frame(COMMAND_VEND, byteArrayOf(coordinate.first.toByte(), coordinate.second.toByte()))
    }
    fun readId(): String = frame(COMMAND_READ_ID, byteArrayOf(0, 0))
    fun init(): String = frame(COMMAND_INIT, byteArrayOf(0, 0))
    /**
     * Adds the length and each data byte as unsigned values, inverts the sum and keeps 16 bits.
     * For channel 1, data 01 01 01 with length 3 sums to 6, giving checksum FFF9 and the frame
     * FC5503010101FFF9.
     */
    fun checksum(length: Int, body: ByteArray): Int = (body.fold(length and 0xFF) { acc, value -> acc + (value.toInt() and 0xFF) }).inv() and 0xFFFF
    /**
     * Returns only the first valid frame; later frames and leftover bytes are discarded along with
     * the temporary decoder.
     */
    fun decode(hex: String?): LyyBoxFrame? = LyyBoxFrameDecoder().append(hex).firstOrNull()
}
