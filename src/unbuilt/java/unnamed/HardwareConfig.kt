/*
 * Serializable hardware settings whose motor, light curtain and strategy choices are kept as
 * strings. normalized() replaces any unknown string with its default and clamps the two numbers
 * into range. The getters translate the strings into numeric codes and return null for values
 * outside the known sets. actionTime is private and is read only through getEffectiveActionTime.
 */
package unnamed

import java.io.Serializable

data class HardwareConfig(
    val motorType: String = MOTOR_THREE_WIRE,
    val lightCurtain: String = LIGHT_NONE,
    val strategy: String = STRATEGY_NORMAL,
    val microSwitchDelay: Int = 10,
    private val actionTime: Int = DEFAULT_ACTION_TIME,
) : Serializable {

    /**
     * Matching is case-sensitive, e.g. motorType "0a" or "0F" becomes "03", lightCurtain "x"
     * becomes "none", microSwitchDelay 300 becomes 255 and actionTime 0 becomes 1.
     */
    fun normalized(): HardwareConfig = HardwareConfig(
        motorType = motorType.takeIf { it in MOTOR_TYPES }.orEmpty().ifBlank { MOTOR_THREE_WIRE },
        lightCurtain = lightCurtain.takeIf { it in LIGHT_CURTAINS }.orEmpty().ifBlank { LIGHT_NONE },
        strategy = strategy.takeIf { it in STRATEGIES }.orEmpty().ifBlank { STRATEGY_NORMAL },
        microSwitchDelay = microSwitchDelay.coerceIn(0, 255),
        actionTime = actionTime.coerceIn(MIN_ACTION_TIME, MAX_ACTION_TIME),
    )

    /**
     * Data-class equality compares all five fields, so this is true only when normalizing would
     * change nothing.
     */
    fun isNormalized(): Boolean = this == normalized()

    fun isMicroDelay(): Boolean = strategy == STRATEGY_MICRO_DELAY

    /**
     * Does not clamp, e.g. motor "07" with actionTime 500 returns 500, while motor "03" returns 0
     * whatever actionTime holds.
     */
    fun getEffectiveActionTime(): Int = if (usesActionTime()) actionTime else 0

    fun usesActionTime(): Boolean = motorType in ACTION_TIME_MOTOR_TYPES

    fun getLightCurtainIndex(): Int? = when (lightCurtain) {
        LIGHT_NONE -> 0
        LIGHT_CURTAIN_01 -> 1
        LIGHT_CURTAIN_02 -> 2
        else -> null
    }

    /**
     * Micro delay shares code 0 with normal, so callers tell them apart through isMicroDelay.
     */
    fun getStrategyCode(): Int? = when (strategy) {
        STRATEGY_NORMAL, STRATEGY_MICRO_DELAY -> 0
        STRATEGY_TIMEOUT_A0 -> 0xA0
        else -> null
    }

    /**
     * Parses the code as hex, e.g. "0A" gives 10 and "0D" gives 13; unknown strings give null.
     */
    fun getMotorTypeValue(): Int? = motorType.takeIf { it in MOTOR_TYPES }?.toIntOrNull(16)

    override fun toString(): String {
        return "M102HardwareConfig(motorType=$motorType, lightCurtain=$lightCurtain, strategy=$strategy, " +
            "microSwitchDelay=$microSwitchDelay, actionTime=$actionTime)"
    }

    companion object {
        const val MIN_ACTION_TIME = 1
        const val MAX_ACTION_TIME = 100
        const val DEFAULT_ACTION_TIME = 2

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

        const val LIGHT_NONE = "none"
        const val LIGHT_CURTAIN_01 = "curtain01"
        const val LIGHT_CURTAIN_02 = "curtain02"

        const val STRATEGY_NORMAL = "normal"
        const val STRATEGY_MICRO_DELAY = "microDelay"
        const val STRATEGY_TIMEOUT_A0 = "timeoutA0"

        /**
         * Public list whose membership decides validity in both normalized and getMotorTypeValue.
         */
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
        /**
         * Only these two motor types make getEffectiveActionTime return the stored actionTime.
         */
        private val ACTION_TIME_MOTOR_TYPES = setOf(
            MOTOR_HOOK_CHANNEL,
            MOTOR_TIMED_SOLENOID_LOCK,
        )
        private val LIGHT_CURTAINS = setOf(
            LIGHT_NONE,
            LIGHT_CURTAIN_01,
            LIGHT_CURTAIN_02,
        )
        private val STRATEGIES = setOf(
            STRATEGY_NORMAL,
            STRATEGY_MICRO_DELAY,
            STRATEGY_TIMEOUT_A0,
        )
    }
}
