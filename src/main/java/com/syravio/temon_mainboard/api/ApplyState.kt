/*
 * Three outcomes an apply can report: applied, partial or failed.
 */
package com.syravio.temon_mainboard.api

enum class ApplyState {
    APPLIED,
    PARTIAL,
    FAILED,
}
