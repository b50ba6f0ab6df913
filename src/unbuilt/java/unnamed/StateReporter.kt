/*
 * Maps a board protocol state code to a MainBoardVendResult. Idle and running codes report
 * RUNNING, the complete code defers to ProtocolStatusResolver with the codebook, and any other
 * code reports UNKNOWN.
 */
package unnamed

class StateReporter(
    private val profileId: String,
    private val codebook: BoardVendCodebook
) : HandlerFactory {
    private companion object {
        const val STATE_IDLE = 0
        const val STATE_RUNNING = 1
        const val STATE_COMPLETE = 2
    }

    override fun createHandler(
        status: ProtocolInfo,
        context: Context2
    ): MainBoardVendResult {
        return when (status.protocolStateCode) {
            STATE_RUNNING,
            STATE_IDLE -> buildResult(status, OperationStatus.RUNNING)
            STATE_COMPLETE -> {
                var prelimResult = ProtocolStatusResolver.resolve(
                    info = status,
                    profileId = profileId,
                    codebook = codebook
                )
                // With nonzero context flags, a resolved SUCCESS is rechecked against the
                // detection code: 0 gives RUNNING, null gives UNKNOWN, and any other value keeps
                // SUCCESS.
                if (context.flags() != 0 && prelimResult.state == OperationStatus.SUCCESS) {
                    prelimResult = when (status.protocolDetectionCode) {
                        0 -> buildResult(status, OperationStatus.RUNNING)
                        null -> buildResult(status, OperationStatus.UNKNOWN)
                        else -> prelimResult
                    }
                }
                prelimResult
            }

            else -> buildResult(status, OperationStatus.UNKNOWN)
        }
    }

    /**
     * Only the state, channel number and protocol code are carried into the result.
     */
    fun buildResult(
        status: ProtocolInfo,
        state: OperationStatus,
    ): MainBoardVendResult {
        return MainBoardVendResult(
            state,
            status.channelNo,
            status.protocolCode
        )
    }
}
