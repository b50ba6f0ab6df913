/*
 * Serializable mutable record for one M102 thermostat group: its index, enabled flag, control
 * window and cabinet configs.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102ThermostatGroup(
    var index: Int = 1,
    var enabled: Boolean = true,
    var window: M102ControlWindow = M102ControlWindow(0, 1439),
    var cabinets: List<M102CabinetConfig> = emptyList()
) : Serializable
