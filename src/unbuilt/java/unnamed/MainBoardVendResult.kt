/*
 * Holds a vend outcome: an operation status, plus an optional channel, protocol code and failure.
 */
package unnamed

data class MainBoardVendResult(
    val state: OperationStatus,
    val channelNo: Int? = null,
    val protocolCode: Int? = null,
    val failure: VendFailure? = null
)
