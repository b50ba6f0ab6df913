/*
 * Lists three light control modes, and LightControlConfig starts in ALWAYS_ON by default.
 */
package com.syravio.temon_mainboard.core

enum class LightControlMode {
    ALWAYS_OFF,
    ALWAYS_ON,
    SCHEDULED,
}
