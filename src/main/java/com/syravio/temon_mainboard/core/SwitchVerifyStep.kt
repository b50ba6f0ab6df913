/*
 * Immutable step record that by default waits 3000 ms on the MAIN port role with no retry policy.
 */
package com.syravio.temon_mainboard.core

data class SwitchVerifyStep(
    val index: Int,
    val frame: String,
    val timeoutMs: Long = 3_000L,
    val portRole: PortRole = PortRole.MAIN,
    val retryPolicy: SwitchVerifyRetryPolicy? = null,
    val sendOnlyAfterPreviousTimeout: Boolean = false,
    val completesPlan: Boolean = false
)
