/*
 * Holds the thermostat groups; a default instance has no groups, unlike defaults().
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102ThermostatControl(
    var groups: List<M102ThermostatGroup> = emptyList(),
) : Serializable
