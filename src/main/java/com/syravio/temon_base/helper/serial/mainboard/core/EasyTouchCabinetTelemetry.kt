/*
 * Holds a cabinet type code with its left and right actual temperatures.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class EasyTouchCabinetTelemetry(
    val cabinetType: Int,
    val leftActualTemp: Int,
    val rightActualTemp: Int,
)
