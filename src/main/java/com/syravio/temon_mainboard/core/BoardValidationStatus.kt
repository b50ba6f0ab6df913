/*
 * The three statuses a BoardValidation can carry.
 */
package com.syravio.temon_mainboard.core

enum class BoardValidationStatus {
    HARDWARE_VALIDATED,
    PROTOCOL_RECOVERED,
    SDK_REQUIRED,
}
