/*
 * Lists the kinds of temperature setting a board may support.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class TemperatureSettingSpec {
    ONBOARD_TEMP_CONFIG,
    ACTIVE_RELAY_THERMOSTAT,
    EASY_TOUCH_SYSTEM_CONFIG,
    UNSUPPORTED
}
