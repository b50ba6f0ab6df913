/*
 * Classifies decoded HYGHYG frames as first, final or query responses by matching direction,
 * command and data bytes against expected seq and ram values, returning false when data is too
 * short.
 */
package com.syravio.temon_mainboard.boards.hyghyg.protocol

/**
 * 工厂 HYGHYG 中继响应匹配的响应模式分析。
 */
internal object HyghygParser {
    fun isFirstResponse(
        frame: HyghygFrame,
        seq: Int,
        ram: Int,
    ): Boolean =
        frame.direction == 0xEE &&
            frame.command == 0x01 &&
            frame.data.size >= 4 &&
            frame.data[2].toUnsigned() == seq &&
            frame.data[3].toUnsigned() == ram

    /**
     * Final responses carry seq and ram one byte earlier than first responses, at data indices 1
     * and 2.
     */
    fun isFinalResponse(
        frame: HyghygFrame,
        seq: Int,
        ram: Int,
    ): Boolean =
        frame.direction == 0x55 &&
            frame.command == 0x04 &&
            frame.data.size >= 3 &&
            frame.data[1].toUnsigned() == seq &&
            frame.data[2].toUnsigned() == ram

    fun isQueryResponse(
        frame: HyghygFrame,
        ram: Int,
    ): Boolean =
        when (frame.direction) {
            0x55 -> {
                frame.data.firstOrNull()?.toUnsigned() == ram &&
                    when (frame.command) {
                        0x01 -> {
                            true
                        }

                        0x02 -> {
                            // Matches only when data byte 16 is 0xE0; shorter data gives null, so
                            // the check fails.
                            frame.data.getOrNull(16)?.toUnsigned() == 0xE0
                        }

                        else -> {
                            false
                        }
                    }
            }

            else -> {
                false
            }
        }

    /**
     * Masks to 0..255 so a byte read as -18 compares equal to 0xEE.
     */
    private fun Byte.toUnsigned(): Int = toInt() and 0xFF
}
