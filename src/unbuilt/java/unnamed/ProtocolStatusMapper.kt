package unnamed

/**
 * An [HandlerFactory] that dispatches a [ProtocolInfo]
 * response to the correct resolution path based on the
 * board state code.
 *
 * Delegates state-2 (**Complete**) responses to
 * [ProtocolStatusResolver]. Assembles a
 * [MainBoardVendResult] for the remaining board states.
 */
class ProtocolStatusMapper(
    private val profileId: String,
    private val codebook: VendCodebook,
) : HandlerFactory {

    /**
     * Entry point for all [ProtocolInfo] responses routed
     * here.
     *
     * The idle and running states are mapped to
     * [OperationStatus.RUNNING].
     * The terminal state (Complete) delegates to [ProtocolStatusResolver]
     * for result code resolution. Unknown states map to
     * [OperationStatus.UNKNOWN].
     */
    override fun createHandler(
        status: ProtocolInfo,
        context: Context2,
    ): MainBoardVendResult =
        when (status.protocolStateCode) {
            // Idle and running both report RUNNING, so a vend that has not started yet is never
            // reported as finished. The result code is passed through unchanged, without a
            // codebook lookup.
            STATE_IDLE,
            STATE_RUNNING ->
                buildResult(
                    status,
                    state = OperationStatus.RUNNING,
                )
            // Only state 2 looks up the result code in the codebook, so only this branch can
            // report SUCCESS or FAILED.
            STATE_COMPLETE ->
                ProtocolStatusResolver.resolve(
                    status, profileId, codebook,
                )
            else ->
                buildResult(
                    status,
                    state = OperationStatus.UNKNOWN,
                )
        }

    /**
     * Copies the channel and raw result code without looking up any failure.
     */
    fun buildResult(
        status: ProtocolInfo,
        state: OperationStatus,
    ) = MainBoardVendResult(
        state = state,
        channelId = status.channelNo,
        resultCode = status.protocolCode,
    )

    /**
     * Compared against protocolStateCode. Any other value falls into the UNKNOWN branch.
     */
    private companion object {
        /** Board state 0: Idle. */
        const val STATE_IDLE = 0

        /** Board state 1: Running. */
        const val STATE_RUNNING = 1

        /** Board state 2: Complete. */
        const val STATE_COMPLETE = 2
    }
}
