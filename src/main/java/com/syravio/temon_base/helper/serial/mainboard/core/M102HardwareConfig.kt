/*
 * Holds the motor, light-curtain and strategy choices plus a micro-switch delay for M102, and maps
 * each choice to an integer code. sanitized() replaces unknown strings with defaults, clamps the
 * delay and resolves combinations that do not go together. isValid() compares a config with its
 * sanitized form. The code getters return null for unrecognized strings, which sanitizing rules
 * out.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

import java.io.Serializable

data class M102HardwareConfig(
    var motorType: String = MOTOR_THREE_WIRE,
    var lightCurtain: String = LIGHT_NONE,
    var strategy: String = STRATEGY_NORMAL,
    var microSwitchDelay: Int = 10
) : Serializable {

    /**
     * Reverse wiring selects a separate code per motor: three-wire gives 3 or 11, two-wire gives 2
     * or 10, and push-rod gives 0 or 12.
     */
    fun motorTypeByte(reverseWiring: Boolean = false): Int? {
        return when (motorType) {
            MOTOR_THREE_WIRE -> if (reverseWiring) 11 else 3
            MOTOR_TWO_WIRE -> if (reverseWiring) 10 else 2
            MOTOR_PUSH_ROD -> if (reverseWiring) 12 else 0
            else -> null
        }
    }

    fun lightCurtainByte(): Int? {
        return when (lightCurtain) {
            LIGHT_NONE -> 0
            LIGHT_CURTAIN_01 -> 1
            LIGHT_CURTAIN_02 -> 2
            else -> null
        }
    }

    /**
     * Normal and micro-delay both give 0, so only usesMicroSwitchDelay() tells those two apart.
     */
    fun motorTimeoutByte(): Int? {
        return when (strategy) {
            STRATEGY_NORMAL -> 0
            STRATEGY_MICRO_DELAY -> 0
            STRATEGY_TIMEOUT_A0 -> 160
            else -> null
        }
    }

    fun usesMicroSwitchDelay(): Boolean = strategy == STRATEGY_MICRO_DELAY

    fun sanitized(): M102HardwareConfig {
        val safeMotorType = motorType.takeIf { it in MOTOR_TYPES } ?: MOTOR_THREE_WIRE
        val safeLightCurtain = lightCurtain.takeIf { it in LIGHT_CURTAINS } ?: LIGHT_NONE
        val safeStrategy = strategy.takeIf { it in STRATEGIES } ?: STRATEGY_NORMAL
        // The delay is clamped so it fits one unsigned byte: 300 becomes 255 and -5 becomes 0.
        val safeDelay = microSwitchDelay.coerceIn(0, 255)

        val normalizedMotorType = when {
            safeMotorType == MOTOR_PUSH_ROD -> MOTOR_PUSH_ROD
            else -> safeMotorType
        }
        // The curtain is chosen from the strategy before that strategy is normalized, so two-wire
        // with micro delay and curtain02 keeps curtain02 even though its strategy then drops to
        // normal. A timeoutA0 strategy forces curtain02, so threeWire/none/timeoutA0 becomes
        // threeWire/curtain02/timeoutA0.
        val normalizedLightCurtain = when {
            normalizedMotorType == MOTOR_PUSH_ROD -> LIGHT_NONE
            safeStrategy == STRATEGY_MICRO_DELAY ->
                if (normalizedMotorType == MOTOR_THREE_WIRE && safeLightCurtain == LIGHT_CURTAIN_02) LIGHT_NONE
                else safeLightCurtain
            safeStrategy == STRATEGY_TIMEOUT_A0 -> LIGHT_CURTAIN_02
            else -> safeLightCurtain
        }
        // Push-rod motors always run the normal strategy; micro-switch delay is only kept for three-wire motors
        val normalizedStrategy = when {
            normalizedMotorType == MOTOR_PUSH_ROD -> STRATEGY_NORMAL
            safeStrategy == STRATEGY_MICRO_DELAY && normalizedMotorType != MOTOR_THREE_WIRE -> STRATEGY_NORMAL
            safeStrategy == STRATEGY_TIMEOUT_A0 -> STRATEGY_TIMEOUT_A0
            else -> safeStrategy
        }
        val normalizedMotorType2 = when {
            normalizedStrategy == STRATEGY_TIMEOUT_A0 -> MOTOR_THREE_WIRE.takeIf { normalizedMotorType == MOTOR_PUSH_ROD } ?: safeMotorType
            else -> normalizedMotorType
        }

        return copy(
            motorType = normalizedMotorType2,
            lightCurtain = normalizedLightCurtain,
            strategy = normalizedStrategy,
            microSwitchDelay = safeDelay
        )
    }

    /**
     * Data-class equality covers all four fields, so any change sanitizing would make, even a
     * clamped delay, marks the config invalid.
     */
    fun isValid(): Boolean = this == sanitized()

    companion object {
        const val MOTOR_THREE_WIRE = "threeWire"
        const val MOTOR_TWO_WIRE = "twoWire"
        const val MOTOR_PUSH_ROD = "pushRod"

        const val LIGHT_NONE = "none"
        const val LIGHT_CURTAIN_01 = "curtain01"
        const val LIGHT_CURTAIN_02 = "curtain02"

        const val STRATEGY_NORMAL = "normal"
        const val STRATEGY_MICRO_DELAY = "microDelay"
        const val STRATEGY_TIMEOUT_A0 = "timeoutA0"

        val MOTOR_TYPES = setOf(MOTOR_THREE_WIRE, MOTOR_TWO_WIRE, MOTOR_PUSH_ROD)
        val LIGHT_CURTAINS = setOf(LIGHT_NONE, LIGHT_CURTAIN_01, LIGHT_CURTAIN_02)
        val STRATEGIES = setOf(STRATEGY_NORMAL, STRATEGY_MICRO_DELAY, STRATEGY_TIMEOUT_A0)

        // A null config falls back to the defaults (threeWire, none, normal, delay 10), which
        // sanitizing leaves unchanged.
        fun sanitized(config: M102HardwareConfig?): M102HardwareConfig {
            return (config ?: M102HardwareConfig()).sanitized()
        }
    }
}
