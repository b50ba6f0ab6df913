package unnamed

/**
 * Resolves a completed [ProtocolInfo] (board state `2`) into
 * a [MainBoardVendResult] by mapping the raw result code to an
 * [OperationStatus], using the [VendCodebook] to distinguish
 * success, failure and running codes.
 *
 * Codes not found in any bucket are handled according to the
 * codebook's unknown policy.
 */
object ProtocolStatusResolver {

    /**
     * Resolves the [OperationStatus] for the given board result code
     * according to the [VendCodebook].
     */
    fun resolveState(
        protocolCode: Int?, codebook: VendCodebook
    ): OperationStatus =
        when {
            // Branch order decides overlaps. A code listed as both success and failure resolves to
            // SUCCESS, and a failure code that is also a running code resolves to FAILED.
            protocolCode in codebook.successCodes ->
                OperationStatus.SUCCESS

            codebook.failureMappings.containsKey(protocolCode) ->
                OperationStatus.FAILED

            protocolCode in codebook.runningCodes ->
                OperationStatus.RUNNING

            else -> when (codebook.unknownPolicy) {
                // This when has no else branch, so adding an UnknownPolicy value will not compile
                // until it is handled here.
                UnknownPolicy.WAIT_FOR_TIMEOUT ->
                    OperationStatus.UNKNOWN
            }
        }

    /**
     * Maps a completed [ProtocolInfo] status response to a
     * [MainBoardVendResult].
     *
     * If the result code maps to
     * [OperationStatus.FAILED], a [VendFailure] is attached via
     * [VendCodebook.toFailureOrNull]. All other states pass `null` for the
     * failure field.
     */
    fun resolve(
        dataStatus: ProtocolInfo,
        profileId: String,
        codebook: VendCodebook,
    ): MainBoardVendResult {
        // The state is resolved separately so that buildResult can also be called with a state the
        // caller already resolved.
        val state =
            resolveState(
                dataStatus.protocolCode,
                codebook,
            )

        return buildResult(
            dataStatus,
            profileId,
            codebook,
            state,
        )
    }

    /**
     * Single point for [MainBoardVendResult] assembly from a
     * pre-resolved [OperationStatus].
     *
     * A [VendFailure] is attached only when [state] is
     * [OperationStatus.FAILED]; the result code is looked up in
     * [VendCodebook.toFailureOrNull]. All other states pass
     * `null` for the failure field.
     */
    fun buildResult(
        dataStatus: ProtocolInfo,
        profileId: String,
        codebook: VendCodebook,
        state: OperationStatus,
    ): MainBoardVendResult {
        val code = dataStatus.protocolCode

        val failure =
            when (state) {
                // The failure lookup runs only for FAILED, so other states never read the
                // codebook's failure mappings.
                OperationStatus.FAILED ->
                    codebook.toFailureOrNull(
                        code!!, profileId,
                    )
                else -> null
            }

        return MainBoardVendResult(
            state = state,
            channelId = dataStatus.channelNo,
            resultCode = code,
            failure = failure,
        )
    }
}
