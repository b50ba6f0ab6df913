/*
 * Lists four motor settings as plain enum constants that carry no data.
 */
package unnamed

enum class MotorSetting {
    RUN_MODE,
    LINE_SEQUENCE,
    POSITIVE_NEGATIVE,
    TWO_WIRE_MOTOR_THRESHOLD
}
