/*
 * Turns a parsed board status into a vend result. The ResolverUtil result is checked first, and a
 * failure is returned at once. On any step other than 0, a present reservedField decides the
 * outcome: 0 means running, 1 means success, and any other value gives UNKNOWN with that raw code.
 * Without that field, a success on a later step is reported as running, so polling continues.
 */
package unnamed

internal class ProfileDetector(
    private val profileId: String,
    private val codebook: VendCodebook
) : HandlerFactory {
    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult {
        // Base validation
        val baseResult = ResolverUtil.resolve(status, profileId, codebook)
        if (baseResult.operationStatus == OperationStatus.FAILED) {
            return baseResult
        }

        // Detection result while detection is in progress
        if (context.step != 0) {
            status.reservedField?.let { raw ->
                return when (raw) {
                    DETECTION_WAITING -> status.withState(OperationStatus.RUNNING)
                    DETECTION_SUCCESS -> status.withState(OperationStatus.SUCCESS)
                    else -> MainBoardVendResult(OperationStatus.UNKNOWN, status.channelNo, raw)
                }
            }
        }

        // Success with detection in progress should keep polling
        if (context.step != 0 && baseResult.operationStatus == OperationStatus.SUCCESS) {
            return status.withState(OperationStatus.RUNNING)
        }

        return baseResult
    }

    private fun ProtocolInfo.withState(state: OperationStatus): MainBoardVendResult {
        // The result carries protocolDetectionCode, not the raw reservedField value.
        return MainBoardVendResult(state, this.channelNo, this.protocolDetectionCode)
    }

    private companion object {
        const val DETECTION_WAITING = 0
        const val DETECTION_SUCCESS = 1
    }
}
