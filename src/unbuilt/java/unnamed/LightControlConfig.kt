/*
 * Holds serializable light-control settings and produces a sanitized copy.
 */
package unnamed

import java.io.Serializable

data class LightControlConfig(
    var mode: LightMode = LightMode.ALWAYS_ON,
    var windows: List<LightWindow> = emptyList(),
    var addresses: List<Int> = listOf(1),
) : Serializable {
    /**
     * Keeps only addresses in 1..maxAddress, treating a maxAddress below 1 as 1, normalizes every
     * window, and falls back to [1] when none survive; e.g. [0, 3, 9] with max 4 gives [3].
     */
    fun clampAddresses(maxAddress: Int): LightControlConfig {
        val clampedAddresses = addresses
            .filter { it in 1..maxAddress.coerceAtLeast(1) }
            .toList()
        return copy(
            windows = windows.map { it.normalized() },
            addresses = clampedAddresses.ifEmpty { listOf(1) },
        )
    }
}
