/*
 * Pairs a ProtocolInfo status with an order code string.
 */
package unnamed

data class HuiEVendResult(
    val status: ProtocolInfo,
    val orderCode: String
)
