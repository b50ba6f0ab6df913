/*
 * Holds one machine's environment settings as strings and checks them with isValid. valuesAt turns
 * them into the light level, temperature bounds and door heat for a given minute of the day. Each
 * high-performance window is an "HH-MM" start and stop pair, and a window may wrap past midnight.
 * valuesAt requires isValid to pass and throws IllegalArgumentException otherwise.
 */
package com.syravio.temon_mainboard.boards.union_creator

import java.io.Serializable

data class UnionCreatorEnvironmentConfig(
    var compressorHighPerformanceStart: String = "08-00",
    var compressorHighPerformanceStop: String = "22-30",
    var compressorHighPerformanceTMax: String = "4",
    var compressorHighPerformanceTMin: String = "1",
    var compressorLowPerformanceTMax: String = "15",
    var compressorLowPerformanceTMin: String = "13",
    var compressorSwitch: Boolean = false,
    var inLightHighPerformanceStart: String = "08-00",
    var inLightHighPerformanceStop: String = "22-30",
    var inLightHighPerformanceLampLight: String = "80",
    var inLightLowPerformanceLampLight: String = "30",
    var machineType: Int = 0,
    var outLightSwitch: Boolean = false,
    var vmCode: String = "",
    var warmDoorValue: String = "1"
) : Serializable {
    fun isValid(): Boolean {
        val compressorStart = parseMinute(compressorHighPerformanceStart) ?: return false
        val compressorStop = parseMinute(compressorHighPerformanceStop) ?: return false
        // Equal start and stop is rejected because the wrap branch in valuesAt would then treat
        // every minute as inside the window.
        if (compressorStart == compressorStop) return false

        val lightStart = parseMinute(inLightHighPerformanceStart) ?: return false
        val lightStop = parseMinute(inLightHighPerformanceStop) ?: return false
        if (lightStart == lightStop) return false

        // The format checks come before each toInt pair, and && short-circuits, so toInt never
        // sees an unparsable string. Max must be strictly greater than min.
        return validSignedByte(compressorHighPerformanceTMax) &&
            validSignedByte(compressorHighPerformanceTMin) &&
            validSignedByte(compressorLowPerformanceTMax) &&
            validSignedByte(compressorLowPerformanceTMin) &&
            compressorHighPerformanceTMax.toInt() > compressorHighPerformanceTMin.toInt() &&
            compressorLowPerformanceTMax.toInt() > compressorLowPerformanceTMin.toInt() &&
            validUnsignedValue(inLightHighPerformanceLampLight) &&
            validUnsignedValue(inLightLowPerformanceLampLight) &&
            validUnsignedValue(warmDoorValue)
    }

    fun valuesAt(minuteOfDay: Int): CycleValues {
        require(isValid())
        // Out-of-range minutes are clamped, so 1500 becomes 1439 and -5 becomes 0.
        val minute = minuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1)
        val compressorStart = requireNotNull(parseMinute(compressorHighPerformanceStart))
        val compressorStop = requireNotNull(parseMinute(compressorHighPerformanceStop))
        val lightStart = requireNotNull(parseMinute(inLightHighPerformanceStart))
        val lightStop = requireNotNull(parseMinute(inLightHighPerformanceStop))
        // The light window excludes its start and includes its stop, while the compressor window
        // does the reverse. With the defaults 480 and 1350, minute 480 has the compressor high but
        // the light low. When start > stop the window wraps: 22-00 to 06-00 makes minute 30 high.
        val lightIsHigh = if (lightStart < lightStop) minute > lightStart && minute <= lightStop else minute > lightStart || minute <= lightStop
        val compressorIsHigh = if (compressorStop > compressorStart) minute >= compressorStart && minute < compressorStop else minute >= compressorStart || minute < compressorStop

        return CycleValues(
            lightLevel = if (lightIsHigh) inLightHighPerformanceLampLight.toInt() else inLightLowPerformanceLampLight.toInt(),
            temperatureMax = if (compressorIsHigh) compressorHighPerformanceTMax.toInt() else compressorLowPerformanceTMax.toInt(),
            temperatureMin = if (compressorIsHigh) compressorHighPerformanceTMin.toInt() else compressorLowPerformanceTMin.toInt(),
            doorHeat = if (compressorIsHigh) warmDoorValue.toInt() else 0
        )
    }

    data class CycleValues(
        val lightLevel: Int,
        val temperatureMax: Int,
        val temperatureMin: Int,
        val doorHeat: Int
    )

    companion object {
        const val MAX_GROUPS = 2
        private const val MINUTES_PER_DAY = 24 * 60
        /**
         * Accepts hours 00-23 and minutes 00-59 with a dash separator.
         */
        private val TIME_PATTERN = Regex("(?:[01][0-9]|2[0-3])-[0-5][0-9]")
        val SIGNED_BYTE_RANGE = -128..127
        val UNSIGNED_PROTOCOL_VALUE_RANGE = 0..127

        private fun parseMinute(value: String): Int? =
            if (!TIME_PATTERN.matches(value)) {
                null
            } else {
                // For example, "08-30" gives 8*60+30 = 510.
                value.substring(0, 2).toInt() * 60 + value.substring(3, 5).toInt()
            }

        /**
         * The regex rejects leading zeros and a plus sign. toIntOrNull returns null for digit
         * strings too long for Int, which makes the result false.
         */
        private fun validSignedByte(value: String): Boolean =
            value.takeIf { Regex("-?(0|[1-9][0-9]*)").matches(it) }
                ?.toIntOrNull()
                ?.let { it in SIGNED_BYTE_RANGE } == true

        private fun validUnsignedValue(value: String): Boolean =
            value.takeIf { Regex("0|[1-9][0-9]*").matches(it) }
                ?.toIntOrNull()
                ?.let { it in UNSIGNED_PROTOCOL_VALUE_RANGE } == true

        fun defaults() = UnionCreatorEnvironmentConfig()
    }
}
