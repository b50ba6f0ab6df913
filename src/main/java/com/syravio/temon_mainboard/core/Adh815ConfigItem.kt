/*
 * Names the four ADH815 hardware settings that can be written.
 */
package com.syravio.temon_mainboard.core

/**
 * ADH815 可写硬件配置项。
 */
enum class Adh815ConfigItem {
    RUN_MODE,

    LINE_SEQUENCE,

    POSITIVE_NEGATIVE,

    TWO_WIRE_MOTOR_THRESHOLD
}
