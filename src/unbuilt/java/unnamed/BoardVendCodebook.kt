/*
 * Classifies board vend result codes: the init block requires at least one success code and keeps
 * the success, running and mapped failure codes disjoint, and both failure builders turn a code
 * into a VendFailure through failureMappings.
 */
package unnamed

/**
 * 主板出货码表：成功码、运行中码，以及失败码到错误码的映射。
 */
data class BoardVendCodebook(
    val successCodes: Set<Int>,
    val runningCodes: Set<Int>,
    val failureMappings: Map<Int, ErrorCode>,
    val unknownPolicy: UnknownPolicy,
) {
    init {
        require(successCodes.isNotEmpty())
        require(successCodes.intersect(runningCodes).isEmpty())
        require(successCodes.intersect(failureMappings.keys).isEmpty())
        require(runningCodes.intersect(failureMappings.keys).isEmpty())
    }

    /**
     * Always returns a failure; an unmapped code such as 99 falls back to BOARD_REPORTED_FAILURE.
     */
    fun toFailure(
        protocolCode: Int,
        profileId: String,
        message: String
    ): VendFailure {
        return VendFailure(
            failureMappings[protocolCode] ?: ErrorCode.BOARD_REPORTED_FAILURE,
            protocolCode,
            profileId,
            message
        )
    }

    /**
     * Returns null for unmapped codes, so callers can tell whether a code is a known failure.
     */
    fun toFailureOrNull(
        resultCode: Int,
        profileId: String
    ): VendFailure? {
        return failureMappings[resultCode]?.let { error ->
            VendFailure(
                error,
                resultCode,
                profileId
            )
        }
    }
}
