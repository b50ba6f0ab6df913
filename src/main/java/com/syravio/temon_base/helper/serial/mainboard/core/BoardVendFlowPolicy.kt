package com.syravio.temon_base.helper.serial.mainboard.core

/**
 * Protocol-agnostic vending flow policy.
 *
 * Describes wait windows in board-neutral terms. Protocol-specific frame
 * details stay outside the policy.
 */
data class BoardVendFlowPolicy(
    val primeStatusReadBeforeVendWithLight: Boolean = false,
    val vendResultTimeoutSeconds: Int = DEFAULT_VEND_RESULT_TIMEOUT_SECONDS,
    val runtimeCompletionBufferSeconds: Int = DEFAULT_RUNTIME_COMPLETION_BUFFER_SECONDS,
) {
    companion object {
        const val DEFAULT_VEND_RESULT_TIMEOUT_SECONDS = 8
        /**
         * Added to the protocol's own open-channel timeout; the resolver treats a negative value
         * as zero.
         */
        const val DEFAULT_RUNTIME_COMPLETION_BUFFER_SECONDS = 1
    }
}
