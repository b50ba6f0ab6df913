/*
 * Lists the four cabinet temperature control modes, including DISABLED.
 */
package com.syravio.temon_mainboard.core

/**
 * 柜体温控模式。
 */
enum class ThermostatMode {
    NORMAL,
    COOLING,
    HEATING,
    DISABLED,
}
