/*
 * Holds one diagnostic reading: nullable integer status fields plus four per-slot lists whose
 * lengths are not kept in step.
 */
package unnamed

/**
 * Fuji diagnostic snapshot: status fields plus per-slot state and price lists.
 */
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
    val nonCashPrices: List<Int>,
) {
    /**
     * Passes all four list sizes to max, so a caller can walk every slot index. For example, sizes
     * 3, 5, 0 and 2 give 5.
     */
    val maxListSize: Int
        get() = max(soldOutStates.size, saleStates.size, cashPrices.size, nonCashPrices.size)
}
