/*
 * Turns a decoded protocol status into a vend result for one board profile. State codes 0 and 1
 * count as running, 2 goes to stop handling, and anything else is unknown. For a stopped status
 * with a nonzero motor code, the result comes from ProtocolStatusResolver, or becomes a board
 * failure if the resolver gives unknown. With a zero motor code, the context's drop-detection mode
 * and the detection code decide between the resolver and a failure. Every result carries the
 * status's channel number and protocol code.
 */
package unnamed

/**
 * 主板状态分析器。
 *
 * 将协议状态映射为 [MainBoardVendResult]，部分判定委托给
 * [ProtocolStatusResolver]。
 */
class BoardStatusMapper(
    private val profileId: String,
    private val codebook: VendCodebook,
) : HandlerFactory {
    /**
     * Only codes 0, 1 and 2 are recognised; e.g. state 5 yields UNKNOWN with no failure attached.
     */
    override fun createHandler(status: ProtocolInfo, context: DecodeContext): MainBoardVendResult {
        return when (status.protocolStateCode) {
            0, 1 -> withState(status, OperationStatus.RUNNING)
            2 -> handleStopped(status, context)
            else -> withState(status, OperationStatus.UNKNOWN)
        }
    }

    private fun handleStopped(status: ProtocolInfo, context: DecodeContext): MainBoardVendResult {
        // A stopped frame without a protocol code cannot be judged, so it is reported as UNKNOWN
        // rather than failed.
        val errorCode = status.protocolCode ?: return withState(status, OperationStatus.UNKNOWN)
        // For a nonzero motor code the resolver's answer is kept unless it is UNKNOWN; in that
        // case the raw motor code is stored in the failure.
        if (errorCode != MOTOR_SUCCESS) {
            val resolution = ProtocolStatusResolver.resolve(status, profileId, codebook)
            return if (resolution.state == OperationStatus.UNKNOWN) {
                failed(status, ErrorCode.BOARD_UNKNOWN_ERROR, errorCode)
            } else {
                resolution
            }
        }

        // Mode 0 turns drop checking off, so a successful motor run is judged by the resolver
        // alone.
        if (context.dropDetectionMode == 0) {
            return ProtocolStatusResolver.resolve(status, profileId, codebook)
        }

        // A missing detection code also falls back to the resolver.
        val detectionCode = status.protocolDetectionCode ?: return ProtocolStatusResolver.resolve(status, profileId, codebook)
        // Example: motor code 0, mode 1 and detection code 0x02 give FAILED with DROP_NOT_DETECTED
        // and failure code 2, while the result's own protocolCode stays 0; detection codes above
        // 0x02 become BOARD_UNKNOWN_ERROR.
        return when (detectionCode) {
            LIGHT_DISABLED -> ProtocolStatusResolver.resolve(status, profileId, codebook)
            LIGHT_NO_GOODS_1, LIGHT_NO_GOODS_2 -> failed(
                status,
                ErrorCode.DROP_NOT_DETECTED,
                detectionCode,
            )

            else -> failed(
                status,
                ErrorCode.BOARD_UNKNOWN_ERROR,
                detectionCode,
            )
        }
    }

    /**
     * The failure's protocolCode is the code that caused it, motor or detection, which can differ
     * from the status protocolCode copied onto the result.
     */
    private fun failed(
        status: ProtocolInfo,
        error: ErrorCode,
        failureProtocolCode: Int,
    ): MainBoardVendResult {
        return MainBoardVendResult(
            state = OperationStatus.FAILED,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode,
            failure = VendFailure(
                code = error,
                boardProfileId = profileId,
                protocolCode = failureProtocolCode,
            ),
        )
    }

    private fun withState(
        status: ProtocolInfo,
        state: OperationStatus,
    ): MainBoardVendResult {
        return MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode,
        )
    }

    /**
     * Several of these constants share the value 0x00, so a detection value of 0 is handled by the
     * LIGHT_DISABLED branch.
     */
    private companion object {
        const val MOTOR_SUCCESS = 0x00
        const val LIGHT_DISABLED = 0x00
        const val LIGHT_HAS_GOODS = 0x00
        const val LIGHT_NO_GOODS_1 = 0x01
        const val LIGHT_NO_GOODS_2 = 0x02
    }
}
