/*
 * Holds attempt, interval and timeout limits; construction throws IllegalArgumentException unless
 * all three are positive.
 */
package com.syravio.temon_mainboard.core

data class SwitchVerifyRetryPolicy(
    val maxAttempts: Int,
    val retryIntervalMs: Long,
    val timeoutMs: Long
) {
    init {
        require(maxAttempts > 0)
        require(retryIntervalMs > 0)
        require(timeoutMs > 0)
    }
}
