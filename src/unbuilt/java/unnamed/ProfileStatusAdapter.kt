/*
 * Maps a protocol status to a vend result. State codes 0 and 1 report RUNNING, and 2 defers to a
 * profile codebook factory. Any other code reports UNKNOWN.
 */
package unnamed

private class ProfileStatusAdapter(
    profileId: String,
    codebook: VendCodebook
) : HandlerFactory {
    private val delegate = ProfileCodebookFactory(profileId, codebook)

    override fun createHandler(status: ProtocolInfo, context: MainBoardContext): MainBoardVendResult {
        return when (status.protocolStateCode) {
            // For example, state 1 on channel 4 gives RUNNING with channel 4 and the status's
            // protocol code.
            0,
            1 -> {
                buildResult(status, OperationStatus.RUNNING)
            }
            2 -> {
                var result = delegate.createHandler(status, context)
                val channel = status.channelNo
                // Channels 1..3 are reported as successful when the policy applies to this context
                if (ChannelSuccessPolicy.isEnabledFor(context) && channel != null && channel in 1..3) {
                    // Only the status is replaced. The delegate's second and third components are
                    // kept, and the fourth becomes null.
                    result = result.copy(OperationStatus.SUCCESS, result.component2(), result.component3(), null)
                }
                result
            }
            else -> {
                buildResult(status, OperationStatus.UNKNOWN)
            }
        }
    }

    private fun buildResult(status: ProtocolInfo, operationStatus: OperationStatus): MainBoardVendResult {
        return MainBoardVendResult(operationStatus, status.channelNo, status.protocolCode)
    }
}
