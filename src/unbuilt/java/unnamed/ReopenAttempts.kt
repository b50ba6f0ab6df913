/*
 * Holds per-phase maximum attempt counts and, for six phases, the attempt numbers at which a
 * reopen applies; every such number lies below its phase's maximum.
 */
package unnamed

object ReopenAttempts {
    const val MAX_PREFLIGHT_ATTEMPTS = 15
    const val MAX_OPEN_ATTEMPTS = 10
    const val MAX_RESULT_POLL_ATTEMPTS = 25
    const val MAX_FINAL_IDLE_ATTEMPTS = 10
    /**
     * The key and preflight-ack phases have no matching reopen set.
     */
    const val MAX_KEY_ATTEMPTS = 5
    const val MAX_PREFLIGHT_ACK_ATTEMPTS = 5
    const val MAX_ACK_ATTEMPTS = 10
    const val MAX_CONFIG_ATTEMPTS = 15
    val preflightReopenAttempts = setOf(8, 14)
    val openReopenAttempts = setOf(7, 9)
    val resultReopenAttempts = setOf(24)
    val ackReopenAttempts = setOf(7, 9)
    val finalIdleReopenAttempts = setOf(7, 9)
    val configReopenAttempts = setOf(8, 14)
}
