/*
 * Declares two policy constants, ROLLBACK and REJECT, with no behaviour.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class SwitchFailurePolicy {
    ROLLBACK,
    REJECT
}
