/*
 * Declares four verification levels: STRONG, WEAK, PASSIVE and UNSUPPORTED.
 */
package com.syravio.temon_mainboard.core

enum class VerificationLevel {
    STRONG,
    WEAK,
    PASSIVE,
    UNSUPPORTED,
}
