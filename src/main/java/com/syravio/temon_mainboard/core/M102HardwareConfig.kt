/*
 * Holds a board's hardware settings as strings and numbers and turns them into protocol byte
 * values. The motor type is a two-digit hex code that is parsed directly, while the light curtain
 * and the strategy are names mapped to fixed bytes, with null for unknown values. sanitized()
 * replaces unknown names with defaults and clamps the numbers, and isValid() compares a config
 * with its sanitized form.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102HardwareConfig(
    var motorType: String = MOTOR_THREE_WIRE,
    var lightCurtain: String = LIGHT_NONE,
    var strategy: String = STRATEGY_NORMAL,
    var microSwitchDelay: Int = 10,
    var actionTime: Int = DEFAULT_ACTION_TIME
) : Serializable {
    /**
     * Only codes listed in MOTOR_TYPES are parsed as hex, so "0A" gives 10, while "0a" or "10"
     * give null because they are not in the list.
     */
    fun motorTypeByte(): Int? = if (motorType in MOTOR_TYPES) motorType.toIntOrNull(16) else null

    fun lightCurtainByte(): Int? = when (lightCurtain) {
        LIGHT_NONE -> 0x00
        LIGHT_CURTAIN_01 -> 0x01
        LIGHT_CURTAIN_02 -> 0x02
        else -> null
    }

    fun motorTimeoutByte(): Int? = when (strategy) {
        STRATEGY_NORMAL -> 0x00
        // Micro-delay sends the same timeout byte as normal; the two strategies differ only
        // through usesMicroSwitchDelay().
        STRATEGY_MICRO_DELAY -> 0x00
        STRATEGY_TIMEOUT_A0 -> 0xA0
        else -> null
    }

    /**
     * Action time is sent only for the hook-channel and timed-solenoid-lock motor types, and every
     * other type sends 0. The stored value is sent as it is, without clamping.
     */
    fun actionTimeByte(): Int = if (usesActionTime()) actionTime else 0x00

    fun usesActionTime(): Boolean = motorType in ACTION_TIME_MOTOR_TYPES

    fun usesMicroSwitchDelay(): Boolean = strategy == STRATEGY_MICRO_DELAY

    /**
     * Builds a new instance and leaves this one unchanged. The delay is clamped to 0..255, so 300
     * becomes 255, and action time is clamped to 1..100.
     */
    fun sanitized(): M102HardwareConfig {
        val safeMotorType = motorType.takeIf { it in MOTOR_TYPES } ?: MOTOR_THREE_WIRE
        val safeLightCurtain = lightCurtain.takeIf { it in LIGHT_CURTAINS } ?: LIGHT_NONE
        val safeStrategy = strategy.takeIf { it in STRATEGIES } ?: STRATEGY_NORMAL
        return M102HardwareConfig(
            motorType = safeMotorType,
            lightCurtain = safeLightCurtain,
            strategy = safeStrategy,
            microSwitchDelay = microSwitchDelay.coerceIn(0, 255),
            actionTime = actionTime.coerceIn(MIN_ACTION_TIME, MAX_ACTION_TIME),
        )
    }

    /**
     * True only when sanitizing would change nothing, so an unknown motor code or an action time
     * of 0 makes it false. The comparison is the data class equality over all five fields.
     */
    fun isValid(): Boolean = this == sanitized()

    companion object {
        const val MOTOR_NO_FEEDBACK_SOLENOID = "00"
        const val MOTOR_TWO_WIRE_FEEDBACK_SOLENOID = "01"
        const val MOTOR_TWO_WIRE = "02"
        const val MOTOR_THREE_WIRE = "03"
        const val MOTOR_12_SECOND_ELECTRIC_BOLT = "04"
        const val MOTOR_COMMON_POSITIVE_TWO_WIRE = "05"
        const val MOTOR_STRONG_THREE_BELT = "06"
        const val MOTOR_HOOK_CHANNEL = "07"
        const val MOTOR_TIMED_SOLENOID_LOCK = "08"
        const val MOTOR_THREE_WIRE_FEEDBACK_LOCK = "09"
        const val MOTOR_REVERSED_TWO_WIRE = "0A"
        const val MOTOR_REVERSED_THREE_WIRE = "0B"
        const val MOTOR_REVERSED_NO_FEEDBACK_SOLENOID = "0C"
        const val MOTOR_COMMON_POSITIVE_NO_FEEDBACK_LOCK = "0D"
        const val DEFAULT_ACTION_TIME = 2
        const val MIN_ACTION_TIME = 1
        const val MAX_ACTION_TIME = 100

        const val LIGHT_NONE = "none"
        const val LIGHT_CURTAIN_01 = "curtain01"
        const val LIGHT_CURTAIN_02 = "curtain02"

        const val STRATEGY_NORMAL = "normal"
        const val STRATEGY_MICRO_DELAY = "microDelay"
        const val STRATEGY_TIMEOUT_A0 = "timeoutA0"

        val MOTOR_TYPES = listOf(
            MOTOR_NO_FEEDBACK_SOLENOID,
            MOTOR_TWO_WIRE_FEEDBACK_SOLENOID,
            MOTOR_TWO_WIRE,
            MOTOR_THREE_WIRE,
            MOTOR_12_SECOND_ELECTRIC_BOLT,
            MOTOR_COMMON_POSITIVE_TWO_WIRE,
            MOTOR_STRONG_THREE_BELT,
            MOTOR_HOOK_CHANNEL,
            MOTOR_TIMED_SOLENOID_LOCK,
            MOTOR_THREE_WIRE_FEEDBACK_LOCK,
            MOTOR_REVERSED_TWO_WIRE,
            MOTOR_REVERSED_THREE_WIRE,
            MOTOR_REVERSED_NO_FEEDBACK_SOLENOID,
            MOTOR_COMMON_POSITIVE_NO_FEEDBACK_LOCK,
        )
        // These are the motor types for which actionTimeByte() passes actionTime through.
        val ACTION_TIME_MOTOR_TYPES = setOf(
            MOTOR_HOOK_CHANNEL,
            MOTOR_TIMED_SOLENOID_LOCK,
        )
        val LIGHT_CURTAINS = setOf(LIGHT_NONE, LIGHT_CURTAIN_01, LIGHT_CURTAIN_02)
        val STRATEGIES = setOf(STRATEGY_NORMAL, STRATEGY_MICRO_DELAY, STRATEGY_TIMEOUT_A0)

        // A null config yields the defaults: a three-wire motor, no curtain, the normal strategy,
        // a delay of 10 and an action time of 2.
        fun sanitized(config: M102HardwareConfig?): M102HardwareConfig {
            return (config ?: M102HardwareConfig()).sanitized()
        }
    }
}
