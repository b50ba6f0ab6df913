/*
 * Two-state serial result, carried as VendingReadinessSnapshot's serial input.
 */
package com.syravio.temon_base.model.bean

enum class SerialReadiness {
    READY,
    ERROR
}
