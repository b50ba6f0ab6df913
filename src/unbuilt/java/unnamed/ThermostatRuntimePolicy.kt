/*
 * A serializable set of four thermostat durations in milliseconds with defaults;
 * coerceToValidRange returns a copy with each duration clamped to between 0 and one day.
 */
package unnamed

import java.io.Serializable

data class ThermostatRuntimePolicy(
    val coolingPrepareMillis: Long = DEFAULT_M102_COOLING_PREPARE_MS,
    val heatingPrepareMillis: Long = DEFAULT_M102_HEATING_PREPARE_MS,
    val compressorMaxRunMillis: Long = DEFAULT_M102_COMPRESSOR_MAX_RUN_MS,
    val compressorForceRestMillis: Long = DEFAULT_M102_COMPRESSOR_FORCE_REST_MS,
) : Serializable {
    fun coerceToValidRange(): ThermostatRuntimePolicy {
        return copy(
            coolingPrepareMillis = coolingPrepareMillis.coerceIn(0L, MAX_DURATION_MS),
            heatingPrepareMillis = heatingPrepareMillis.coerceIn(0L, MAX_DURATION_MS),
            compressorMaxRunMillis = compressorMaxRunMillis.coerceIn(0L, MAX_DURATION_MS),
            compressorForceRestMillis =
                compressorForceRestMillis.coerceIn(0L, MAX_DURATION_MS),
        )
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a negative rest time becomes 0 and 100,000,000
         * becomes 86,400,000.
         */
        private const val MAX_DURATION_MS = 24L * 60L * 60L * 1000L
        /**
         * The defaults are 5 min cooling and 4 min heating preparation, a 2 h maximum compressor
         * run and a 15 min forced rest.
         */
        const val DEFAULT_M102_COOLING_PREPARE_MS = 300_000L
        const val DEFAULT_M102_HEATING_PREPARE_MS = 240_000L
        const val DEFAULT_M102_COMPRESSOR_MAX_RUN_MS = 7_200_000L
        const val DEFAULT_M102_COMPRESSOR_FORCE_REST_MS = 900_000L
    }
}
