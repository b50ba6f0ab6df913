/*
 * Pairs a status with a free-text reason; each companion factory fixes the status, so callers
 * supply only the reason.
 */
package com.syravio.temon_mainboard.core

data class BoardValidation(
    val status: BoardValidationStatus,
    val reason: String
) {
    companion object {
        fun hardwareValidated(reason: String) =
            BoardValidation(BoardValidationStatus.HARDWARE_VALIDATED, reason)
        fun protocolRecovered(reason: String) =
            BoardValidation(BoardValidationStatus.PROTOCOL_RECOVERED, reason)
        fun sdkRequired(reason: String) =
            BoardValidation(BoardValidationStatus.SDK_REQUIRED, reason)
    }
}
