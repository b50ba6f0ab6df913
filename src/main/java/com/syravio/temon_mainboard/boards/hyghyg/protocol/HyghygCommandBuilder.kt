package com.syravio.temon_mainboard.boards.hyghyg.protocol

/**
 * Builds the host→board hex frames. Pure, stateless (hence the `object`).
 *
 * [query] and [vend] are generic codec frames with a trailing `0A`; the acks and
 * [clearSeq] are fixed hex layouts.
 */
object HyghygCommandBuilder {
    const val QUERY = 0x07
    const val VEND = 0x01

    const val FIRST_ACK = 0x06
    const val FINAL_ACK = 0x04
    const val CLEAR_SEQ = 0x17

    fun query(ram: Int): String =
        withTail(HyghygFrameCodec.encode(HyghygFrameCodec.HOST, QUERY, byteArrayOf(0x01, ram.toByte())))

    /**
     * toByte keeps only the low byte of each argument, so values above 255 wrap.
     */
    fun vend(x: Int, y: Int, seq: Int, ram: Int): String =
        withTail(
            HyghygFrameCodec.encode(
                HyghygFrameCodec.HOST,
                VEND,
                byteArrayOf(x.toByte(), y.toByte(), seq.toByte(), ram.toByte()),
            ),
        )

    /**
     * Acks are fixed layouts with no computed CRC; seq is masked to its low byte, so 256 is sent
     * as 00.
     */
    fun firstAck(seq: Int): String = String.format("FFEE0106%02X0A", seq and 0xFF)
    fun finalAck(seq: Int): String = String.format("FFEE0104%02X0A", seq and 0xFF)

    /** Fixed frame `FF AA 01 17 20 20 6D`, sent without the trailing `0A`. */
    fun clearSeq(): String = "FFAA0117" + "2020" + "6D"

    /** Appends the trailing `0A` terminator to a frame. */
    private fun withTail(frame: String): String = "${frame}0A"
}
