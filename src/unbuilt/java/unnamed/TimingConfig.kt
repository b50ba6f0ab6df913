package unnamed

/**
 * Time delay configuration for a specific board model.
 *
 * Models the board's communication timeline for sending handshake message,
 * query interval, and vend timeout.
 *
 * @param resetToHandshakeMs Milliseconds to wait after a reset before sending
 *   the first handshake.
 * @param handshakeRetryMs Milliseconds after a handshake query before retrying,
 *   if no response is received.
 * @param maxHandshakeSends Maximum number of handshake queries.
 * @param queryIntervalMs Polling interval in milliseconds.
 * @param vendTimeoutMs Maximum time (in ms) to wait for a vend result before timing
 *   out.
 */
data class TimingConfig(
    val resetToHandshakeMs: Long = 100,
    val handshakeRetryMs: Long = 3_000,
    val maxHandshakeSends: Int = 3,
    val queryIntervalMs: Long = 3_000,
    val vendTimeoutMs: Long = 15_000,
) {
    /**
     * Construction and copy() throw IllegalArgumentException on any invalid value.
     */
    init {
        // A zero reset delay is allowed, but every other interval and count must be positive.
        require(resetToHandshakeMs >= 0)
        require(handshakeRetryMs > 0)
        require(maxHandshakeSends > 0)
        require(queryIntervalMs > 0)
        // With the defaults, vendTimeoutMs spans five queryIntervalMs periods (15,000 / 3,000).
        require(vendTimeoutMs > 0)
    }

    override fun toString(): String {
        return "ChuanyiTiming(" +
            "resetToHandshakeMs=$resetToHandshakeMs, " +
            "handshakeRetryMs=$handshakeRetryMs, " +
            "maxHandshakeSends=$maxHandshakeSends, " +
            "queryIntervalMs=$queryIntervalMs, " +
            "vendTimeoutMs=$vendTimeoutMs" +
            ")"
    }
}
