/*
 * Holds the durations in milliseconds for the thermostat prepare phases and the compressor run and
 * rest limits, with M102 defaults. It turns the prepare durations into counts of poll ticks. Call
 * sanitized first to clamp every field to between zero and one day.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.io.Serializable

/**
 * 温控运行保护参数。
 *
 * 单位为毫秒，方便不同轮询间隔复用。
 */
data class ThermostatRuntimePolicy(
    var coolingPrepareMillis: Long = DEFAULT_M102_COOLING_PREPARE_MS,
    var heatingPrepareMillis: Long = DEFAULT_M102_HEATING_PREPARE_MS,
    var compressorMaxRunMillis: Long = DEFAULT_M102_COMPRESSOR_MAX_RUN_MS,
    var compressorForceRestMillis: Long = DEFAULT_M102_COMPRESSOR_FORCE_REST_MS
) : Serializable {

    companion object {
        const val DEFAULT_M102_COOLING_PREPARE_MS: Long = 5 * 60_000L
        const val DEFAULT_M102_HEATING_PREPARE_MS: Long = 4 * 60_000L
        const val DEFAULT_M102_COMPRESSOR_MAX_RUN_MS: Long = 2 * 60 * 60_000L
        const val DEFAULT_M102_COMPRESSOR_FORCE_REST_MS: Long = 15 * 60_000L
        private const val MAX_DURATION_MS = 24 * 60 * 60_000L

        fun m102Legacy(): ThermostatRuntimePolicy = ThermostatRuntimePolicy()
    }

    fun sanitized(): ThermostatRuntimePolicy {
        // copy leaves the receiver unchanged. A negative value becomes 0, and anything over
        // 86,400,000 ms becomes that cap.
        return copy(
            coolingPrepareMillis = coolingPrepareMillis.coerceIn(0L, MAX_DURATION_MS),
            heatingPrepareMillis = heatingPrepareMillis.coerceIn(0L, MAX_DURATION_MS),
            compressorMaxRunMillis = compressorMaxRunMillis.coerceIn(0L, MAX_DURATION_MS),
            compressorForceRestMillis = compressorForceRestMillis.coerceIn(0L, MAX_DURATION_MS)
        )
    }

    fun coolingPrepareTicks(tickIntervalMillis: Long): Int =
        durationToTicks(coolingPrepareMillis, tickIntervalMillis)

    fun heatingPrepareTicks(tickIntervalMillis: Long): Int =
        durationToTicks(heatingPrepareMillis, tickIntervalMillis)

    private fun durationToTicks(durationMillis: Long, tickIntervalMillis: Long): Int {
        if (durationMillis <= 0L) return 0
        // An interval of zero or below is treated as 1 ms, so the division below never divides by
        // zero.
        val interval = tickIntervalMillis.coerceAtLeast(1L)
        // This rounds up: 300,000 ms at a 7,000 ms interval is 42.86, giving 43 ticks. The Int cap
        // covers long durations with tiny intervals.
        return ((durationMillis + interval - 1L) / interval).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
