/*
 * Immutable snapshot of a cabinet type code and the left and right actual temperatures.
 */
package com.syravio.temon_mainboard.core

data class EasyTouchCabinetTelemetry(
    val cabinetType: Int,
    val leftActualTemp: Int,
    val rightActualTemp: Int,
)
