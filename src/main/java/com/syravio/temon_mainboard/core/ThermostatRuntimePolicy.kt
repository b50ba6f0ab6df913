/*
 * Holds four mutable, serializable thermostat timing durations in milliseconds. sanitized bounds
 * them, and the prepare-tick helpers turn the cooling and heating preparation times into tick
 * counts for a tick length the caller supplies.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

/**
 * 温控全局时间策略。
 */
data class ThermostatRuntimePolicy(
    var coolingPrepareMillis: Long = DEFAULT_COOLING_PREPARE_MS,
    var heatingPrepareMillis: Long = DEFAULT_HEATING_PREPARE_MS,
    var compressorMaxRunMillis: Long = DEFAULT_COMPRESSOR_MAX_RUN_MS,
    var compressorForceRestMillis: Long = DEFAULT_COMPRESSOR_FORCE_REST_MS,
) : Serializable {

    /**
     * Rounds up, so a partial tick counts as a whole one: 2500 ms at 1000 ms ticks gives 3. A tick
     * of zero or less is treated as 1 ms, a duration of zero or less gives 0, and the count is
     * capped at Int.MAX_VALUE.
     */
    private fun durationToTicks(duration: Long, tick: Long): Int {
        if (duration <= 0L) return 0
        val safeTick = tick.coerceAtLeast(1L)
        return ((duration + safeTick - 1L) / safeTick)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun coolingPrepareTicks(tickMillis: Long): Int = durationToTicks(coolingPrepareMillis, tickMillis)
    fun heatingPrepareTicks(tickMillis: Long): Int = durationToTicks(heatingPrepareMillis, tickMillis)


    /**
     * Returns a copy with every duration clamped to 0..24 hours, so negative values become 0. The
     * receiver is not modified.
     */
    fun sanitized(): ThermostatRuntimePolicy =
        copy(
            coolingPrepareMillis = coolingPrepareMillis.coerceIn(0L, MAX_DURATION_MS),
            heatingPrepareMillis = heatingPrepareMillis.coerceIn(0L, MAX_DURATION_MS),
            compressorMaxRunMillis = compressorMaxRunMillis.coerceIn(0L, MAX_DURATION_MS),
            compressorForceRestMillis = compressorForceRestMillis.coerceIn(0L, MAX_DURATION_MS),
        )

    companion object {
        const val DEFAULT_COOLING_PREPARE_MS: Long = 5L * 60L * 1000L
        const val DEFAULT_HEATING_PREPARE_MS: Long = 2L * 60L * 1000L
        const val DEFAULT_COMPRESSOR_MAX_RUN_MS: Long = 2L * 60L * 60L * 1000L
        const val DEFAULT_COMPRESSOR_FORCE_REST_MS: Long = 15L * 60L * 1000L

        private const val MAX_DURATION_MS: Long = 24L * 60L * 60L * 1000L
    }
}
