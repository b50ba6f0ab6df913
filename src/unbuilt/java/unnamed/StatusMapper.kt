/*
 * Maps a reported ProtocolInfo to a MainBoardVendResult. A missing state code yields UNKNOWN. With
 * the config disabled only STATE_COMPLETE succeeds; otherwise success also needs DROP_DETECTED
 * with its matching detection code. Every failure is built through failureResult, which adds an
 * ErrorCode, a raw code and profileId to the stateResult fields.
 */
package unnamed

internal class StatusMapper(
    private val profileId: String,
    private val codebook: VendCodebook,
) : HandlerFactory {

    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult {
        val stateCode = status.protocolStateCode ?: return stateResult(status, OperationStatus.UNKNOWN)

        // With the config disabled, drop detection is ignored: any STATE_COMPLETE succeeds and
        // every other state fails with the state code as raw value.
        if (!context.config().isEnabled()) {
            return if (stateCode == STATE_COMPLETE) {
                stateResult(status, OperationStatus.SUCCESS)
            } else {
                failureResult(status, ErrorCode.BOARD_REPORTED_FAILURE, stateCode)
            }
        }

        val errorInfo: Pair<ErrorCode, Int?> = when {
            stateCode == STATE_MOTOR_FAILURE -> ErrorCode.BOARD_REPORTED_FAILURE to stateCode
            // Success returns straight from inside the when, so errorInfo only ever holds failure
            // cases.
            stateCode == STATE_COMPLETE && status.protocolCode == DROP_DETECTED && status.protocolDetectionCode == DROP_DETECTED_CHECKSUM -> {
                return stateResult(status, OperationStatus.SUCCESS)
            }
            // Only this pairing yields DROP_NOT_DETECTED with protocolCode as raw value;
            // STATE_COMPLETE with any other code pair falls to the else branch as a board failure.
            stateCode == STATE_COMPLETE && status.protocolCode == DROP_NOT_DETECTED && status.protocolDetectionCode == DROP_NOT_DETECTED_CHECKSUM -> {
                ErrorCode.DROP_NOT_DETECTED to status.protocolCode
            }
            else -> ErrorCode.BOARD_REPORTED_FAILURE to stateCode
        }

        return failureResult(status, errorInfo.first, errorInfo.second)
    }

    fun failureResult(
        status: ProtocolInfo,
        error: ErrorCode,
        raw: Int?,
    ): MainBoardVendResult {
        // Built from stateResult so channel and protocol code match the success path.
        val base = stateResult(status, OperationStatus.FAILED)
        return base.copy(
            failure = VendFailure(
                code = error,
                protocolCode = raw,
                endpointId = profileId
            )
        )
    }

    fun stateResult(
        status: ProtocolInfo,
        state: OperationStatus,
    ): MainBoardVendResult {
        return MainBoardVendResult(
            state = state,
            channelNo = status.channelNo,
            protocolCode = status.protocolCode
        )
    }

    private companion object {
        const val STATE_MOTOR_FAILURE = 0x5C
        const val STATE_COMPLETE = 0x5D
        const val DROP_DETECTED = 0xAA
        const val DROP_DETECTED_CHECKSUM = 0x07
        const val DROP_NOT_DETECTED = 0x00
        const val DROP_NOT_DETECTED_CHECKSUM = 0x5D
    }
}
