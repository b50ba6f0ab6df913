/*
 * Holds compressor and lamp settings as strings and turns them into the integer values that apply
 * at a given minute of the day. isValid checks that the four "HH-mm" times parse, that each
 * window's start differs from its stop, that temperatures fit a signed byte with max above min,
 * and that lamp and door values fit 0..127. valuesAt runs the same check through require, so
 * callers should test isValid first or expect IllegalArgumentException. Both members use the
 * private companion helpers for time parsing and number checks.
 */
package unnamed

import java.io.Serializable

data class EnvironmentConfig(
    val compressorHighPerformanceStart: String = "08-00",
    val compressorHighPerformanceStop: String = "22-30",
    val compressorHighPerformanceTMax: String = "4",
    val compressorHighPerformanceTMin: String = "1",
    val compressorLowPerformanceTMax: String = "15",
    val compressorLowPerformanceTMin: String = "13",
    val compressorSwitch: Boolean = false,
    val inLightHighPerformanceStart: String = "08-00",
    val inLightHighPerformanceStop: String = "22-30",
    val inLightHighPerformanceLampLight: String = "80",
    val inLightLowPerformanceLampLight: String = "30",
    val machineType: Int = 0,
    val outLightSwitch: Boolean = false,
    val vmCode: String = "",
    val warmDoorValue: String = "1"
) : Serializable {

    /**
     * Result of valuesAt, already converted to Int; doorHeat is zero whenever the compressor
     * window is off.
     */
    data class CycleValues(
        val lightLevel: Int,
        val temperatureMax: Int,
        val temperatureMin: Int,
        val doorHeat: Int
    )

    /**
     * The && chain stops at the first failure, so each toInt runs only after that string has
     * passed its byte-range check and cannot throw. All matching times share one fixed two-digit
     * format, so comparing the strings gives the same result as comparing their minutes.
     */
    val isValid: Boolean
        get() = compressorHighPerformanceStart.parseMinuteOfDay() != null &&
            compressorHighPerformanceStop.parseMinuteOfDay() != null &&
            compressorHighPerformanceStart != compressorHighPerformanceStop &&
            inLightHighPerformanceStart.parseMinuteOfDay() != null &&
            inLightHighPerformanceStop.parseMinuteOfDay() != null &&
            inLightHighPerformanceStart != inLightHighPerformanceStop &&
            compressorHighPerformanceTMax.isSignedByteString() &&
            compressorHighPerformanceTMin.isSignedByteString() &&
            compressorLowPerformanceTMax.isSignedByteString() &&
            compressorLowPerformanceTMin.isSignedByteString() &&
            compressorHighPerformanceTMax.toInt() > compressorHighPerformanceTMin.toInt() &&
            compressorLowPerformanceTMax.toInt() > compressorLowPerformanceTMin.toInt() &&
            inLightHighPerformanceLampLight.isUnsignedByteString() &&
            inLightLowPerformanceLampLight.isUnsignedByteString() &&
            warmDoorValue.isUnsignedByteString()

    fun valuesAt(minuteOfDay: Int): CycleValues {
        // Throws IllegalArgumentException on an invalid config; once this passes, the
        // requireNotNull calls below cannot fail.
        require(isValid)

        // Clamps instead of wrapping, so 1500 becomes 1439 and -5 becomes 0.
        val minute = minuteOfDay.coerceIn(
            minimumValue = 0,
            maximumValue = MINUTES_PER_DAY - 1
        )
        val compressorStart = requireNotNull(compressorHighPerformanceStart.parseMinuteOfDay())
        val compressorStop = requireNotNull(compressorHighPerformanceStop.parseMinuteOfDay())
        val inLightStart = requireNotNull(inLightHighPerformanceStart.parseMinuteOfDay())
        val inLightStop = requireNotNull(inLightHighPerformanceStop.parseMinuteOfDay())

        // Low lamp level applies outside start..stop, and start itself counts as low. With the
        // defaults (480, 1350), minute 480 is low and 1350 is high, the reverse of the
        // compressor's boundaries. In the wrapped case, start 22-00 (1320) and stop 06-00 (360)
        // give low for minutes 361..1320.
        val isInLowPerformance = if (inLightStart < inLightStop) {
            minute <= inLightStart || minute > inLightStop
        } else {
            minute <= inLightStart && minute > inLightStop
        }

        // Compressor is on from start up to but not including stop, so with the defaults that is
        // minutes 480..1349. When stop is not after start, the window wraps past midnight.
        val isInCompressorOn = if (compressorStop > compressorStart) {
            minute >= compressorStart && minute < compressorStop
        } else {
            minute >= compressorStart || minute < compressorStop
        }

        // With the defaults, minute 600 gives light 80, max 4, min 1 and door heat 1. Minute 1400
        // gives light 30, max 15, min 13 and door heat 0.
        return CycleValues(
            lightLevel = if (isInLowPerformance) {
                inLightLowPerformanceLampLight
            } else {
                inLightHighPerformanceLampLight
            }.toInt(),
            temperatureMax = if (isInCompressorOn) {
                compressorHighPerformanceTMax
            } else {
                compressorLowPerformanceTMax
            }.toInt(),
            temperatureMin = if (isInCompressorOn) {
                compressorHighPerformanceTMin
            } else {
                compressorLowPerformanceTMin
            }.toInt(),
            doorHeat = if (isInCompressorOn) warmDoorValue.toInt() else 0
        )
    }

    /**
     * Replaces the generated data-class text with a fixed label and lists all fifteen constructor
     * properties in declaration order.
     */
    override fun toString(): String =
        "UnionCreatorEnvironmentConfig(compressorHighPerformanceStart=$compressorHighPerformanceStart" +
            ", compressorHighPerformanceStop=$compressorHighPerformanceStop" +
            ", compressorHighPerformanceTMax=$compressorHighPerformanceTMax" +
            ", compressorHighPerformanceTMin=$compressorHighPerformanceTMin" +
            ", compressorLowPerformanceTMax=$compressorLowPerformanceTMax" +
            ", compressorLowPerformanceTMin=$compressorLowPerformanceTMin" +
            ", compressorSwitch=$compressorSwitch" +
            ", inLightHighPerformanceStart=$inLightHighPerformanceStart" +
            ", inLightHighPerformanceStop=$inLightHighPerformanceStop" +
            ", inLightHighPerformanceLampLight=$inLightHighPerformanceLampLight" +
            ", inLightLowPerformanceLampLight=$inLightLowPerformanceLampLight" +
            ", machineType=$machineType" +
            ", outLightSwitch=$outLightSwitch" +
            ", vmCode=$vmCode" +
            ", warmDoorValue=$warmDoorValue)"

    companion object {
        const val MAX_GROUPS = 2
        private const val MINUTES_PER_DAY = 24 * 60

        // Time of day written as "HH-mm"
        private val TIME_PATTERN = Regex("""(?:[01][0-9]|2[0-3])-[0-5][0-9]""")
        /**
         * Accepted range for the four temperature strings.
         */
        val SIGNED_BYTE_RANGE = -128..127
        /**
         * Accepted range for lamp levels and the door value, so 200 fails validation even though
         * it fits an unsigned byte.
         */
        val UNSIGNED_PROTOCOL_VALUE_RANGE = 0..127

        fun createDefault() = EnvironmentConfig()

        /**
         * Returns null for anything outside the pattern; otherwise, "22-30" gives 22*60+30 = 1350,
         * and every result falls in 0..1439.
         */
        private fun String.parseMinuteOfDay(): Int? {
            if (!TIME_PATTERN.matches(this)) return null
            return substring(0, 2).toInt() * 60 + substring(3, 5).toInt()
        }

        private fun String.isSignedByteString(): Boolean {
            // Rejects "+5", "007" and blank strings. The pattern accepts "-0", which parses as 0.
            // Digit strings too long for Int become null through toIntOrNull instead of throwing.
            val number = takeIf { Regex("-?(0|[1-9][0-9]*)").matches(it) }?.toIntOrNull()
            return number != null && number in SIGNED_BYTE_RANGE
        }

        private fun String.isUnsignedByteString(): Boolean {
            // Same as the signed check but with no minus sign allowed, so "-1" fails before the
            // range test.
            val number = takeIf { Regex("0|[1-9][0-9]*").matches(it) }?.toIntOrNull()
            return number != null && number in UNSIGNED_PROTOCOL_VALUE_RANGE
        }
    }
}
