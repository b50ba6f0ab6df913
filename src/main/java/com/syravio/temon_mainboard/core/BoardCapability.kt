/*
 * Lists three capability groups: basic control, thermostat and light.
 */
package com.syravio.temon_mainboard.core

enum class BoardCapability {
    BASIC_CONTROL,
    THERMOSTAT,
    LIGHT
}
