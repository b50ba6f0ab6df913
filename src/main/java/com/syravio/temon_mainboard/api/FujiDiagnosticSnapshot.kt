/*
 * Holds one board status reading: nullable single values, plus four per-channel lists of state
 * flags and cash and non-cash prices.
 */
package com.syravio.temon_mainboard.api


data class FujiDiagnosticSnapshot(
    val saleStatus: Int?,
    val workPattern: Int?,
    val doorState: Int?,
    val coinConnection: Int?,
    val billConnection: Int?,
    val coinHalfLack: Int?,
    val coinHalfCount: Int?,
    val coinOneLack: Int?,
    val coinOneCount: Int?,
    val billDisabled: Int?,
    val soldOutStates: List<Int>,
    val saleStates: List<Int>,
    val cashPrices: List<Int>,
    val nonCashPrices: List<Int>
) {
    /**
     * Takes the longest of the four lists, so sizes 8, 8, 10 and 0 give 10, and four empty lists
     * give 0.
     */
    val channelCount: Int
        get() = maxOf(
            soldOutStates.size,
            saleStates.size,
            cashPrices.size,
            nonCashPrices.size
        )
}
