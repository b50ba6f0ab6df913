/*
 * Names the four configurable ADH815 settings, one per hardware-config field.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

/**
 * ADH815 可配置项，对应 Adh815HardwareConfig 的 runMode、lineSequence、positiveNegative、motorThresholdScale。
 */
enum class Adh815ConfigItem {
    RUN_MODE,
    LINE_SEQUENCE,
    POSITIVE_NEGATIVE,
    TWO_WIRE_MOTOR_THRESHOLD,
}
