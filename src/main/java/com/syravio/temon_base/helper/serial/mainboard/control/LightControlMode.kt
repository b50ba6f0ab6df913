/*
 * Light modes: forced off, forced on, or following the configured time windows.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

enum class LightControlMode {
    ALWAYS_OFF,
    ALWAYS_ON,
    SCHEDULED
}
