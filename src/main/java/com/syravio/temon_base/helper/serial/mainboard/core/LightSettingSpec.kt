/*
 * Names the three ways a light setting can be handled, including an unsupported case.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class LightSettingSpec {
    RELAY_CABINET_LIGHT,
    BOARD_LIGHT_CONFIG,
    UNSUPPORTED
}
