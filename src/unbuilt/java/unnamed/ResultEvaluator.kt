/*
 * Maps a ProtocolInfo snapshot to a MainBoardVendResult. State codes 0 and 1 mean still running,
 * and any code other than 2 is unknown. Code 2 is resolved through ProtocolStatusResolver with the
 * profile id and codebook. A successful resolution must then be confirmed by the drop-detection
 * code, unless the settings mode turns detection off.
 */
package unnamed

class ResultEvaluator(
    private val profileId: String,
    private val codebook: VendCodebook
) : HandlerFactory {

    private companion object {
        const val STATUS_IDLE = 0
        const val STATUS_RUNNING = 1
        const val STATUS_COMPLETED = 2
        const val RESULT_SUCCESS = 0
    }

    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult {
        if (status.protocolStateCode == STATUS_IDLE || status.protocolStateCode == STATUS_RUNNING) {
            return buildResult(status, OperationStatus.RUNNING)
        }
        if (status.protocolStateCode != STATUS_COMPLETED) {
            return buildResult(status, OperationStatus.UNKNOWN)
        }

        val resolved = ProtocolStatusResolver.resolve(status, profileId, codebook)
        // Failures and other non-success resolutions are returned unchanged, so detection only
        // checks results already judged successful.
        if (resolved.state != OperationStatus.SUCCESS) return resolved

        val settings = context.settings()
        // mode=="none": 不检测出货结果
        if (settings.mode() == "none") return resolved

        val detection = status.protocolDetectionCode
        // With no detection code the result is UNKNOWN. Zero or a negative code gives a
        // DROP_NOT_DETECTED failure, with the protocol code defaulting to 0. A positive code keeps
        // the resolved success.
        return if (detection == null) {
            buildResult(status, OperationStatus.UNKNOWN)
        } else if (detection <= 0) {
            val failure = VendFailure(
                code = ErrorCode.DROP_NOT_DETECTED,
                protocolCode = status.protocolCode ?: 0,
                profileId = profileId
            )
            MainBoardVendResult(
                state = OperationStatus.FAILED,
                channelNo = status.channelNo,
                protocolStateCode = status.protocolCode,
                failure = failure
            )
        } else {
            resolved
        }
    }

    private fun buildResult(status: ProtocolInfo, state: OperationStatus): MainBoardVendResult {
        return MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolStateCode = status.protocolCode
        )
    }
}
