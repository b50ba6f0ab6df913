/*
 * How a port switch is confirmed, from frame checks to none.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class VerificationLevel {
    STRONG,
    WEAK,
    PASSIVE,
    UNSUPPORTED
}
