/*
 * Lists the two statuses a BoardValidation can carry.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class BoardValidationStatus {
    HARDWARE_VALIDATED,
    SDK_REQUIRED,
}
