/*
 * Enumerates five light setting kinds, one of them an UNSUPPORTED case.
 */
package com.syravio.temon_mainboard.core

enum class LightSettingSpec {
    RELAY_CABINET_LIGHT,
    BOARD_LIGHT_CONFIG,
    EASY_TOUCH_SYSTEM_CONFIG,
    CUSTOM_BOARD_ENVIRONMENT,
    UNSUPPORTED,
}
