/*
 * Holds handshake, query and vend timing for this board and rejects invalid values on
 * construction; only the reset-to-handshake delay may be zero.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

internal data class ChuanyiTiming(
    val resetToHandshakeMs: Long = 100L,
    val handshakeRetryMs: Long = 3_000L,
    val maxHandshakeSends: Int = 3,
    val queryIntervalMs: Long = 3_000L,
    val vendTimeoutMs: Long = 15_000L,
) {
    init {
        require(resetToHandshakeMs >= 0L)
        require(handshakeRetryMs > 0L)
        require(maxHandshakeSends > 0)
        require(queryIntervalMs > 0L)
        require(vendTimeoutMs > 0L)
    }
}
