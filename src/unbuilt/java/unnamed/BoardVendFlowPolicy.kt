package unnamed

/**
 * Status-read and timing settings for a board vend flow.
 */
data class BoardVendFlowPolicy(
    val primeStatusReadBeforeVendWithLight: Boolean = false,
    val vendResultTimeoutSeconds: Int = DEFAULT_VEND_RESULT_TIMEOUT_SECONDS,
    val runtimeCompletionBufferSeconds: Int = DEFAULT_RUNTIME_COMPLETION_BUFFER_SECONDS,
) {
    companion object {
        /**
         * Constructor defaults; changing them alters every policy built without explicit timings.
         */
        const val DEFAULT_VEND_RESULT_TIMEOUT_SECONDS = 8
        const val DEFAULT_RUNTIME_COMPLETION_BUFFER_SECONDS = 1
    }
}
