/*
 * Pairs a board validation status with a free-text reason for it; the two companion factories each
 * fix one status, so callers pass only the reason.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class BoardValidation(
    val status: BoardValidationStatus,
    val reason: String,
) {
    companion object {
        fun hardwareValidated(reason: String): BoardValidation {
            return BoardValidation(
                status = BoardValidationStatus.HARDWARE_VALIDATED,
                reason = reason,
            )
        }

        fun sdkRequired(reason: String): BoardValidation {
            return BoardValidation(
                status = BoardValidationStatus.SDK_REQUIRED,
                reason = reason,
            )
        }
    }
}
