/*
 * Holds a cabinet type code with its left and right actual temperatures.
 */
package unnamed

data class EasyTouchCabinetTelemetry(
    val cabinetType: Int,
    val leftActualTemp: Int,
    val rightActualTemp: Int,
)
