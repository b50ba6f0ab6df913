/*
 * Lists four temperature setting kinds plus an UNSUPPORTED value.
 */
package com.syravio.temon_mainboard.core

enum class TemperatureSettingSpec {
    ONBOARD_TEMP_CONFIG,
    ACTIVE_RELAY_THERMOSTAT,
    EASY_TOUCH_SYSTEM_CONFIG,
    CUSTOM_BOARD_ENVIRONMENT,
    UNSUPPORTED
}
