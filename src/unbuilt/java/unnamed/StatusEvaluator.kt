/*
 * Classifies a board status by its protocol state code. The variant's ack, nak and poll codes
 * count as RUNNING, and a vendReport is resolved through the codebook. Any other code yields
 * UNKNOWN, and every result carries the channel number and protocol code.
 */
package unnamed

/** Maps board status codes to a vend result. */
class StatusEvaluator(
    private val profileId: String,
    private val codebook: BoardVendCodebook,
    private val variant: ProtocolVariant
) : HandlerFactory {

    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult =
        when (status.protocolStateCode) {
            variant.ack, variant.nak, variant.poll -> buildResult(status, OperationStatus.RUNNING)
            variant.vendReport -> {
                val resolved = ProtocolStatusResolver.resolve(status, profileId, codebook)
                // An unresolved vend report that carries a protocol code becomes FAILED with
                // BOARD_REPORTED_FAILURE; without a code it stays UNKNOWN.
                if (resolved.state == OperationStatus.UNKNOWN && status.protocolCode != null) {
                    buildResult(status, OperationStatus.FAILED).copy(
                        failure = VendFailure(ErrorCode.BOARD_REPORTED_FAILURE, status.protocolCode, profileId)
                    )
                } else resolved
            }
            else -> buildResult(status, OperationStatus.UNKNOWN)
        }

    fun buildResult(status: ProtocolInfo, state: OperationStatus): MainBoardVendResult =
        MainBoardVendResult(state, status.channelNo, status.protocolCode)
}
