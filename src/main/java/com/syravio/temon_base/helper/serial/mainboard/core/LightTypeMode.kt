/*
 * Names three light modes: work mode, light curtain and drop detection.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

enum class LightTypeMode {
    LIGHT_WORK_MODE,
    LIGHT_CURTAIN,
    DROP_DETECTION
}
